package com.renletix.djrmxttdonate;

/**
 * Fills the activity's info fields from the fetched track info and then shows dialog 2.
 */
final class Audioplayer_1586188827_8793ac2807$17 implements TrackInfoListener {
    final Audioplayer_1586188830_28fdd2588b activity;
    final AudioItem item;

    Audioplayer_1586188827_8793ac2807$17(Audioplayer_1586188830_28fdd2588b activity, AudioItem audioitem) {
        this.activity = activity;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.activity.removeDialog(3);
        this.activity.stopTrackInfoRequest();
        this.activity.infoTitle = this.item.title;
        // With no track info, artist, album and year become empty strings, so they are never
        // null.
        if (trackinfo != null) {
            this.activity.infoArtist = trackinfo.artist;
            this.activity.infoAlbum = trackinfo.album;
            this.activity.infoYear = trackinfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        this.activity.updateTrackInfo();
        // Set before prepareTrackInfoDialog and showDialog(2) run, so both see the info as ready.
        this.activity.trackInfoReady = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
