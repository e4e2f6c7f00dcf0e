package com.renletix.djrmxttdonate;

/**
 * Fills the activity's info fields from the fetched track info and then shows dialog 2.
 */
final class Audioplayer_1586188827_8793ac2807$17 implements TrackInfoListener {
    final Audioplayer_1586188830_28fdd2588b this$0;
    final AudioItem val$item;

    Audioplayer_1586188827_8793ac2807$17(Audioplayer_1586188830_28fdd2588b activity, AudioItem audioitem) {
        this.this$0 = activity;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.this$0.removeDialog(3);
        this.this$0.stopTrackInfoRequest();
        this.this$0.infoTitle = this.val$item.title;
        // With no track info, artist, album and year become empty strings, so they are never
        // null.
        if (trackinfo != null) {
            this.this$0.infoArtist = trackinfo.artist;
            this.this$0.infoAlbum = trackinfo.album;
            this.this$0.infoYear = trackinfo.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.updateTrackInfo();
        // Set before prepareTrackInfoDialog and showDialog(2) run, so both see the info as ready.
        this.this$0.trackInfoReady = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
