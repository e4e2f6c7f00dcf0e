package com.renletix.djrmxttdonate;

/**
 * Fills the info fields for one AudioItem and shows dialog 2.
 */
final class Audioplayer_1586188830_86af91735f$17 implements TrackInfoListener {

    final AudioItem item;
    final Audioplayer_1586188830_86af91735f this$0;

    Audioplayer_1586188830_86af91735f$17(Audioplayer_1586188830_86af91735f activity, AudioItem item)
    {
        this$0 = activity;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audioplayer_1586188830_86af91735f.access$5300(this$0);
        this$0.infoTitle = item.title;
        // With no TrackInfo, artist, album and genre are set to empty strings so no values from an
        // earlier track remain.
        if(trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        // The comment field is always cleared; TrackInfo does not supply one here.
        this$0.infoComment = "";
        this$0.infoPath = item.path;
        Audioplayer_1586188830_86af91735f.access$5100(this$0);
        // Set before access$5500 runs; $18 calls access$5500 before setting it.
        this$0.trackInfoRequested = true;
        Audioplayer_1586188830_86af91735f.access$5500(this$0);
        this$0.showDialog(2);
    }
}
