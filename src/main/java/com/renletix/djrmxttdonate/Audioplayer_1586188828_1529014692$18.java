package com.renletix.djrmxttdonate;

final class Audioplayer_1586188828_1529014692$18
    implements Runnable
{
    final Audioplayer_1586188830_28fdd2588b this$0;
    final AudioItem val$audioItem;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.stopTrackInfoRequest();
        this$0.prepareTrackInfoDialog();
        // Same field values as the track-info callback when no info is returned, but prepareTrackInfoDialog
        // runs before the fields are set.
        this$0.infoTitle = val$audioItem.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$audioItem.description;
        this$0.updateTrackInfo();
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }

    Audioplayer_1586188828_1529014692$18(Audioplayer_1586188830_28fdd2588b audioplayer, AudioItem audioItem)
    {
        this$0 = audioplayer;
        val$audioItem = audioItem;
    }
}
