package com.renletix.djrmxttdonate;

/**
 * Fallback that shows only the item's own title and description, with the other info fields left
 * empty.
 */
final class Audioplayer_1586188827_8793ac2807$18 implements Runnable {
    final Audioplayer_1586188830_28fdd2588b this$0;
    final AudioItem val$item;

    Audioplayer_1586188827_8793ac2807$18(Audioplayer_1586188830_28fdd2588b activity, AudioItem audioitem) {
        this.this$0 = activity;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopTrackInfoRequest();
        // Unlike the track-info listener, this calls prepareTrackInfoDialog before the info fields are filled
        // and before trackInfoReady is set.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.updateTrackInfo();
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
