package com.renletix.djrmxttdonate;

final class Audioplayer_1586188828_1529014692$17 implements TrackInfoListener
{
    final Audioplayer_1586188830_28fdd2588b activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.stopTrackInfoRequest();
        activity.infoTitle = item.title;
        // Without track info, the tag fields are set to empty strings so values from an
        // earlier track are not kept.
        if(trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoYear = trackinfo.year;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        // All fields are set before showDialog(2), which comes last. prepareTrackInfoDialog runs after the
        // fields here, but before them in the Runnable fallback.
        activity.updateTrackInfo();
        activity.trackInfoReady = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    Audioplayer_1586188828_1529014692$17(Audioplayer_1586188830_28fdd2588b audioplayer, AudioItem audioItem)
    {
        activity = audioplayer;
        item = audioItem;
    }
}
