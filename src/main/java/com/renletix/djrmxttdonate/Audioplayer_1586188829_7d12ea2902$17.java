/*
 * Receives track info for one AudioItem and fills the activity's info fields before showing dialog
 * 2. Dialog 3 is removed and the request stopped first, a null result blanks artist, album and
 * year, and the title and description come from the item.
 */
package com.renletix.djrmxttdonate;

final class Audioplayer_1586188829_7d12ea2902$17 implements TrackInfoListener {
    Audioplayer_1586188829_7d12ea2902$17(Audioplayer_1586188830_28fdd2588b activity, AudioItem audioitem) {
        this.activity = activity;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.stopTrackInfoRequest();
        activity.infoTitle = item.title;
        if (trackinfo != null) {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoYear = trackinfo.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.updateTrackInfo();
        activity.trackInfoReady = true;
        // Runs after the fields are filled and trackInfoReady is set.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    final Audioplayer_1586188830_28fdd2588b activity;
    final AudioItem item;
}
