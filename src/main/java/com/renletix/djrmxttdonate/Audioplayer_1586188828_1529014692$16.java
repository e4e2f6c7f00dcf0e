package com.renletix.djrmxttdonate;

final class Audioplayer_1586188828_1529014692$16 implements Downloader.LoadCallback
{
    final Audioplayer_1586188828_1529014692 this$0;
    final AudioItem val$audioItem;

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 store the message. Any other code is ignored.
        if(code == -3 || code == -1)
            this$0.error = message;
    }

    @Override
    public final void onLoaded(PlaylistResult result)
    {
        // Passes on the item captured when this callback was created.
        Audioplayer_1586188828_1529014692.access$3300(this$0, val$audioItem, result);
    }

    Audioplayer_1586188828_1529014692$16(Audioplayer_1586188828_1529014692 audioplayer, AudioItem audioItem)
    {
        this$0 = audioplayer;
        val$audioItem = audioItem;
    }
}
