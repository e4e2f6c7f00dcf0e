package com.renletix.djrmxttdonate;

/**
 * Fallback that shows only the item's own title and description, with the other info fields left
 * empty.
 */
final class Audioplayer_1586188827_8793ac2807$18 implements Runnable {
    final Audioplayer_1586188827_8793ac2807 this$0;
    final AudioItem val$item;

    Audioplayer_1586188827_8793ac2807$18(Audioplayer_1586188827_8793ac2807 activity, AudioItem audioitem) {
        this.this$0 = activity;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1586188827_8793ac2807.access$5300(this.this$0);
        // Unlike the track-info listener, this calls access$5500 before the info fields are filled
        // and before trackInfoReady is set.
        Audioplayer_1586188827_8793ac2807.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        Audioplayer_1586188827_8793ac2807.access$5100(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
