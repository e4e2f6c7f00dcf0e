package com.renletix.djrmxttdonate;

/**
 * Download callback bound to one item. Results go back to the activity together with that item.
 */
final class Audioplayer_1586188827_8793ac2807$16 implements Downloader.Callback {
    final Audioplayer_1586188830_28fdd2588b this$0;
    final AudioItem val$item;

    Audioplayer_1586188827_8793ac2807$16(Audioplayer_1586188830_28fdd2588b activity, AudioItem audioitem) {
        this.this$0 = activity;
        this.val$item = audioitem;
    }

    @Override
    public final void onComplete(DownloadResult downloadresult) {
        this.this$0.onTrackDownloaded(this.val$item, downloadresult);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 record the message as the activity's error. Other codes are
        // ignored.
        if (code == -3 || code == -1) {
            this.this$0.downloadMessage = message;
        }
    }
}
