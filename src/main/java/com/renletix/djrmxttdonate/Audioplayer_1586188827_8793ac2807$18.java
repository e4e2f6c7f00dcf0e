/*
 * Closes dialog 3, stops the track-info request, and fills the activity's info fields from the
 * item alone, with blank artist, album, year and comment. It then marks the info ready and shows
 * dialog 2.
 */
package com.renletix.djrmxttdonate;

final class Audioplayer_1586188827_8793ac2807$18 implements Runnable {
    final Audioplayer_1586188830_28fdd2588b activity;
    final AudioItem item;

    Audioplayer_1586188827_8793ac2807$18(Audioplayer_1586188830_28fdd2588b activity, AudioItem audioitem) {
        this.activity = activity;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.stopTrackInfoRequest();
        // Unlike the track-info listener, this calls prepareTrackInfoDialog before the info fields are filled
        // and before trackInfoReady is set.
        this.activity.prepareTrackInfoDialog();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        this.activity.updateTrackInfo();
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
