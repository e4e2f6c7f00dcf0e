package com.renletix.djrmxttdonate;

final class Audioplayer_1586188828_1529014692$16 implements Downloader.Callback
{
    final Audioplayer_1586188830_28fdd2588b this$0;
    final AudioItem val$audioItem;

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 store the message. Any other code is ignored.
        if(code == -3 || code == -1)
            this$0.downloadMessage = message;
    }

    @Override
    public final void onComplete(DownloadResult result)
    {
        // Passes on the item captured when this callback was created.
        this$0.onTrackDownloaded(val$audioItem, result);
    }

    Audioplayer_1586188828_1529014692$16(Audioplayer_1586188830_28fdd2588b audioplayer, AudioItem audioItem)
    {
        this$0 = audioplayer;
        val$audioItem = audioItem;
    }
}
