package com.renletix.djrmxttdonate;

final class Audioplayer_1586188828_1529014692$18
    implements Runnable
{
    final Audioplayer_1586188828_1529014692 this$0;
    final AudioItem val$audioItem;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1586188828_1529014692.access$5300(this$0);
        Audioplayer_1586188828_1529014692.access$5500(this$0);
        // Same field values as the track-info callback when no info is returned, but access$5500
        // runs before the fields are set.
        this$0.albumUrl = val$audioItem.albumUrl;
        this$0.promotedId = "";
        this$0.promotedUrl = "";
        this$0.promotionText = "";
        this$0.artistUrl = "";
        this$0.trackUrl = val$audioItem.trackUrl;
        Audioplayer_1586188828_1529014692.access$5100(this$0);
        this$0.accessTrackUrlAndPromoteApp = true;
        this$0.showDialog(2);
    }

    Audioplayer_1586188828_1529014692$18(Audioplayer_1586188828_1529014692 audioplayer, AudioItem audioItem)
    {
        this$0 = audioplayer;
        val$audioItem = audioItem;
    }
}
