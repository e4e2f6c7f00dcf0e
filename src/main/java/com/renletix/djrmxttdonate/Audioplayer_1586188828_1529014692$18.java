package com.renletix.djrmxttdonate;

final class Audioplayer_1586188828_1529014692$18
    implements Runnable
{
    final Audioplayer_1586188830_28fdd2588b activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.stopTrackInfoRequest();
        activity.prepareTrackInfoDialog();
        // Same field values as the track-info callback when no info is returned, but prepareTrackInfoDialog
        // runs before the fields are set.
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

    Audioplayer_1586188828_1529014692$18(Audioplayer_1586188830_28fdd2588b audioplayer, AudioItem audioItem)
    {
        activity = audioplayer;
        item = audioItem;
    }
}
