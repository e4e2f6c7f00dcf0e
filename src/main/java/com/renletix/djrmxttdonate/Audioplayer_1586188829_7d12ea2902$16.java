package com.renletix.djrmxttdonate;

/**
 * This callback is bound to one audio item and hands download results for it back to the player.
 */
final class Audioplayer_1586188829_7d12ea2902$16 implements Downloader.Callback {
    Audioplayer_1586188829_7d12ea2902$16(Audioplayer_1586188830_28fdd2588b audioplayer_1586188829_7d12ea, AudioItem audioitem) {
        this$0 = audioplayer_1586188829_7d12ea;
        this.val$audioItem = audioitem;
    }

    @Override
    public final void onComplete(DownloadResult downloadresult) {
        this$0.onTrackDownloaded(val$audioItem, downloadresult);
    }

    @Override
    public final void onStatus(String s, int i) {
        // only codes -3 and -1 keep their message
        if (i == -3 || i == -1) {
            this$0.downloadMessage = s;
        }
    }

    final Audioplayer_1586188830_28fdd2588b this$0;
    final AudioItem val$audioItem;
}
