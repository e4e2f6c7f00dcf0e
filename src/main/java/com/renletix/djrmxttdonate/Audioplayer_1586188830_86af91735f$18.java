package com.renletix.djrmxttdonate;

/**
 * Same fields as $17 but without a track info lookup: only title and description come from the item,
 * everything else is emptied.
 */
final class Audioplayer_1586188830_86af91735f$18 implements Runnable {

    final AudioItem item;
    final Audioplayer_1586188830_28fdd2588b activity;

    Audioplayer_1586188830_86af91735f$18(Audioplayer_1586188830_28fdd2588b activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.stopTrackInfoRequest();
        // Called here before the fields are set and before trackInfoReady.
        activity.prepareTrackInfoDialog();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.updateTrackInfo();
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
