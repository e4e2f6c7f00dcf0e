package com.renletix.djrmxttdonate;

/**
 * Fills the info fields for one AudioItem and shows dialog 2.
 */
final class Audioplayer_1586188830_86af91735f$17 implements TrackInfoListener {

    final AudioItem item;
    final Audioplayer_1586188830_28fdd2588b this$0;

    Audioplayer_1586188830_86af91735f$17(Audioplayer_1586188830_28fdd2588b activity, AudioItem item)
    {
        this$0 = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.stopTrackInfoRequest();
        this$0.infoTitle = item.title;
        // With no TrackInfo, artist, album and year are set to empty strings so no values from an
        // earlier track remain.
        if(trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        // The comment field is always cleared; TrackInfo does not supply one here.
        this$0.infoComment = "";
        this$0.infoDescription = item.description;
        this$0.updateTrackInfo();
        // Set before prepareTrackInfoDialog runs; $18 calls prepareTrackInfoDialog before setting it.
        this$0.trackInfoReady = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
