/*
 * Handles one track download for the activity: refusal or failure messages are stored on the
 * activity, and the finished result is passed back together with its item.
 */
package com.renletix.djrmxttdonate;

final class Audioplayer_1586188828_1529014692$16 implements Downloader.Callback
{
    final Audioplayer_1586188830_28fdd2588b activity;
    final AudioItem item;

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes REFUSED and FAILED store the message. Any other code is ignored.
        if(code == Downloader.REFUSED || code == Downloader.FAILED)
            activity.downloadMessage = message;
    }

    @Override
    public final void onComplete(DownloadResult result)
    {
        // Every completion, whatever its outcome, goes to onTrackDownloaded.
        activity.onTrackDownloaded(item, result);
    }

    Audioplayer_1586188828_1529014692$16(Audioplayer_1586188830_28fdd2588b audioplayer, AudioItem audioItem)
    {
        activity = audioplayer;
        item = audioItem;
    }
}
