/*
 * Fallback for one AudioItem when no track info arrives. It removes dialog 3, stops the request,
 * then shows dialog 2 with the item's title and description and with artist, album, year and
 * comment left empty.
 */
package com.renletix.djrmxttdonate;

final class Audioplayer_1586188829_7d12ea2902$18 implements Runnable {
    Audioplayer_1586188829_7d12ea2902$18(Audioplayer_1586188830_28fdd2588b activity, AudioItem audioitem) {
        this.activity = activity;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopTrackInfoRequest();
        // Unlike the TrackInfo listener, prepareTrackInfoDialog runs here before the fields are filled and
        // before trackInfoReady is set.
        activity.prepareTrackInfoDialog();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.updateTrackInfo();
        // The flag becomes true only after updateTrackInfo has seen the filled fields.
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }

    final Audioplayer_1586188830_28fdd2588b activity;
    final AudioItem item;
}
