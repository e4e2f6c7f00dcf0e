package com.renletix.djrmxttdonate;

/**
 * Download callback bound to one item. Results go back to the activity together with that item.
 */
final class Audioplayer_1586188827_8793ac2807$16 implements Downloader.Callback {
    final Audioplayer_1586188830_28fdd2588b activity;
    final AudioItem item;

    Audioplayer_1586188827_8793ac2807$16(Audioplayer_1586188830_28fdd2588b activity, AudioItem audioitem) {
        this.activity = activity;
        this.item = audioitem;
    }

    @Override
    public final void onComplete(DownloadResult downloadresult) {
        this.activity.onTrackDownloaded(this.item, downloadresult);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes REFUSED and FAILED record the message as the activity's error. Other codes are
        // ignored.
        if (code == Downloader.REFUSED || code == Downloader.FAILED) {
            this.activity.downloadMessage = message;
        }
    }
}
