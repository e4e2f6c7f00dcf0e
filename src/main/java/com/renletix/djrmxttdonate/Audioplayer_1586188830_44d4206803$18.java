package com.renletix.djrmxttdonate;

/**
 * Fills the same fields as the TrackInfoListener with no track info, but calls prepareTrackInfoDialog before
 * the fields are set.
 */
final class Audioplayer_1586188830_44d4206803$18 implements Runnable {
    final Audioplayer_1586188830_28fdd2588b outer;
    final AudioItem item;

    Audioplayer_1586188830_44d4206803$18(Audioplayer_1586188830_28fdd2588b activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        outer.stopTrackInfoRequest();
        outer.prepareTrackInfoDialog();

        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.updateTrackInfo();

        outer.trackInfoReady = true;

        outer.showDialog(2);
    }
}
