package com.renletix.djrmxttdonate;

/**
 * When track info arrives, this fills the info fields and then shows dialog 2.
 */
final class Audioplayer_1586188829_7d12ea2902$17 implements TrackInfoListener {
    Audioplayer_1586188829_7d12ea2902$17(Audioplayer_1586188830_28fdd2588b audioplayer_1586188829_7d12ea, AudioItem audioitem) {
        this$0 = audioplayer_1586188829_7d12ea;
        this.val$audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Title and description always come from the audio item. A null TrackInfo leaves artist,
        // album and year empty.
        this$0.removeDialog(3);
        this$0.stopTrackInfoRequest();
        this$0.infoTitle = val$audioItem.title;
        if (trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = val$audioItem.description;
        this$0.updateTrackInfo();
        // Every info field is set before trackInfoReady and before showDialog(2).
        this$0.trackInfoReady = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }

    final Audioplayer_1586188830_28fdd2588b this$0;
    final AudioItem val$audioItem;
}
