/*
 * Fills the activity's track-info fields from a lookup result, marks the info ready and swaps
 * dialog 3 for dialog 2. A null result leaves artist, album and year empty, and the comment is
 * always cleared.
 */
package com.renletix.djrmxttdonate;

/**
 * Receives the looked-up track info and shows it in a dialog.
 * Without track info the fields are left empty.
 */
final class Audioplayer_1586188830_44d4206803$17 implements TrackInfoListener {
    final Audioplayer_1586188830_28fdd2588b outer;
    final AudioItem item;

    Audioplayer_1586188830_44d4206803$17(Audioplayer_1586188830_28fdd2588b activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);

        outer.stopTrackInfoRequest();

        outer.infoTitle = item.title;

        if (info != null) {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoYear = info.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";

        outer.infoDescription = item.description;
        outer.updateTrackInfo();

        // The flag is set after updateTrackInfo and before prepareTrackInfoDialog and showDialog,
        // so the dialog sees complete fields.
        outer.trackInfoReady = true;

        outer.prepareTrackInfoDialog();

        outer.showDialog(2);
    }
}
