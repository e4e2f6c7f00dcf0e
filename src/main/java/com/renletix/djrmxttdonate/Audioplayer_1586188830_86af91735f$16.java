/*
 * Passes a track download's result to the activity along with the item given at construction, and
 * keeps status text only for refused or failed downloads.
 */
package com.renletix.djrmxttdonate;

final class Audioplayer_1586188830_86af91735f$16 implements Downloader.Callback {

    final AudioItem item;
    final Audioplayer_1586188830_28fdd2588b activity;

    Audioplayer_1586188830_86af91735f$16(Audioplayer_1586188830_28fdd2588b activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onComplete(DownloadResult downloadresult)
    {
        // The captured item tells the activity which track this result belongs to.
        activity.onTrackDownloaded(item, downloadresult);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes REFUSED and FAILED record the message in downloadMessage; other failures are dropped
        // here.
        if(code == Downloader.REFUSED || code == Downloader.FAILED)
            activity.downloadMessage = message;
    }
}
