package com.renletix.djrmxttdonate;

/**
 * Same fields as $17 but without a track info lookup: only title and description come from the item,
 * everything else is emptied.
 */
final class Audioplayer_1586188830_86af91735f$18 implements Runnable {

    final AudioItem item;
    final Audioplayer_1586188830_28fdd2588b this$0;

    Audioplayer_1586188830_86af91735f$18(Audioplayer_1586188830_28fdd2588b activity, AudioItem item)
    {
        this$0 = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.stopTrackInfoRequest();
        // Called here before the fields are set and before trackInfoReady.
        this$0.prepareTrackInfoDialog();
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoDescription = item.description;
        this$0.updateTrackInfo();
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
