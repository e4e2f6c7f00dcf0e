package com.renletix.djrmxttdonate;

/**
 * Download callback for one AudioItem.
 */
final class Audioplayer_1586188830_86af91735f$16 implements Downloader.Callback {

    final AudioItem item;
    final Audioplayer_1586188830_28fdd2588b this$0;

    Audioplayer_1586188830_86af91735f$16(Audioplayer_1586188830_28fdd2588b activity, AudioItem item)
    {
        this$0 = activity;
        this.item = item;
    }

    @Override
    public final void onComplete(DownloadResult downloadresult)
    {
        this$0.onTrackDownloaded(item, downloadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -3 and -1 record the message in downloadMessage; other failures are dropped
        // here.
        if(i == -3 || i == -1)
            this$0.downloadMessage = s;
    }
}
