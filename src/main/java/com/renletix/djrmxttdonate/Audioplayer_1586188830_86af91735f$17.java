package com.renletix.djrmxttdonate;

/**
 * Fills the info fields for one AudioItem and shows dialog 2.
 */
final class Audioplayer_1586188830_86af91735f$17 implements TrackInfoListener {

    final AudioItem item;
    final Audioplayer_1586188830_28fdd2588b activity;

    Audioplayer_1586188830_86af91735f$17(Audioplayer_1586188830_28fdd2588b activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.stopTrackInfoRequest();
        activity.infoTitle = item.title;
        // With no TrackInfo, artist, album and year are set to empty strings so no values from an
        // earlier track remain.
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
        // The comment field is always cleared; TrackInfo does not supply one here.
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.updateTrackInfo();
        // Set before prepareTrackInfoDialog runs; $18 calls prepareTrackInfoDialog before setting it.
        activity.trackInfoReady = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
