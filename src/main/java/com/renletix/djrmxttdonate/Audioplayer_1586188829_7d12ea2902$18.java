package com.renletix.djrmxttdonate;

/**
 * This is a fallback that shows dialog 2 with only the item's title and description.
 */
final class Audioplayer_1586188829_7d12ea2902$18 implements Runnable {
    Audioplayer_1586188829_7d12ea2902$18(Audioplayer_1586188830_28fdd2588b audioplayer_1586188829_7d12ea, AudioItem audioitem) {
        this$0 = audioplayer_1586188829_7d12ea;
        this.val$audioItem = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.stopTrackInfoRequest();
        // Unlike the TrackInfo listener, prepareTrackInfoDialog runs here before the fields are filled and
        // before trackInfoReady is set.
        this$0.prepareTrackInfoDialog();
        this$0.infoTitle = val$audioItem.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$audioItem.description;
        this$0.updateTrackInfo();
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }

    final Audioplayer_1586188830_28fdd2588b this$0;
    final AudioItem val$audioItem;
}
