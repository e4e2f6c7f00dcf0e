package com.renletix.djrmxttdonate;

/**
 * Fills the same fields as the TrackInfoListener with no track info, but calls access$5500 before
 * the fields are set.
 */
final class Audioplayer_1586188830_44d4206803$18 implements Runnable {
    final /* synthetic */ Audioplayer_1586188830_44d4206803 outer;
    final /* synthetic */ AudioItem item;

    Audioplayer_1586188830_44d4206803$18(Audioplayer_1586188830_44d4206803 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        Audioplayer_1586188830_44d4206803.access$5300(outer);
        Audioplayer_1586188830_44d4206803.access$5500(outer);

        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1586188830_44d4206803.access$5100(outer);

        outer.trackInfoReady = true;

        outer.showDialog(2);
    }
}
