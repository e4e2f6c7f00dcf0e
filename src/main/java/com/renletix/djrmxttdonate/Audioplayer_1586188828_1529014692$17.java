package com.renletix.djrmxttdonate;

final class Audioplayer_1586188828_1529014692$17 implements TrackInfoListener
{
    final Audioplayer_1586188830_28fdd2588b this$0;
    final AudioItem val$audioItem;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.stopTrackInfoRequest();
        this$0.infoTitle = val$audioItem.title;
        // Without track info, the tag fields are set to empty strings so values from an
        // earlier track are not kept.
        if(trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = val$audioItem.description;
        // All fields are set before showDialog(2), which comes last. prepareTrackInfoDialog runs after the
        // fields here, but before them in the Runnable fallback.
        this$0.updateTrackInfo();
        this$0.trackInfoReady = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }

    Audioplayer_1586188828_1529014692$17(Audioplayer_1586188830_28fdd2588b audioplayer, AudioItem audioItem)
    {
        this$0 = audioplayer;
        val$audioItem = audioItem;
    }
}
