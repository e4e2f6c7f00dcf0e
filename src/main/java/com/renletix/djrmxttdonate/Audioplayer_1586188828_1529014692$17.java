package com.renletix.djrmxttdonate;

final class Audioplayer_1586188828_1529014692$17 implements TrackInfoListener
{
    final Audioplayer_1586188828_1529014692 this$0;
    final AudioItem val$audioItem;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1586188828_1529014692.access$5300(this$0);
        this$0.albumUrl = val$audioItem.albumUrl;
        // Without track info, the promotion fields are set to empty strings so values from an
        // earlier track are not kept.
        if(trackinfo != null)
        {
            this$0.promotedId = trackinfo.promotedId;
            this$0.promotedUrl = trackinfo.promotedUrl;
            this$0.promotionText = trackinfo.promotionText;
        } else
        {
            this$0.promotedId = "";
            this$0.promotedUrl = "";
            this$0.promotionText = "";
        }
        this$0.artistUrl = "";
        this$0.trackUrl = val$audioItem.trackUrl;
        // All fields are set before showDialog(2), which comes last. access$5500 runs after the
        // fields here, but before them in the Runnable fallback.
        Audioplayer_1586188828_1529014692.access$5100(this$0);
        this$0.accessTrackUrlAndPromoteApp = true;
        Audioplayer_1586188828_1529014692.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audioplayer_1586188828_1529014692$17(Audioplayer_1586188828_1529014692 audioplayer, AudioItem audioItem)
    {
        this$0 = audioplayer;
        val$audioItem = audioItem;
    }
}
