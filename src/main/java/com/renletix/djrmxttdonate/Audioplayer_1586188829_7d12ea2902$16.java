/*
 * Download callback bound to one activity and one AudioItem. Completion is forwarded to the
 * activity's onTrackDownloaded together with that item, and some status messages are kept in the
 * activity's downloadMessage.
 */
package com.renletix.djrmxttdonate;

final class Audioplayer_1586188829_7d12ea2902$16 implements Downloader.Callback {
    Audioplayer_1586188829_7d12ea2902$16(Audioplayer_1586188830_28fdd2588b activity, AudioItem audioitem) {
        this.activity = activity;
        this.item = audioitem;
    }

    @Override
    public final void onComplete(DownloadResult downloadresult) {
        activity.onTrackDownloaded(item, downloadresult);
    }

    @Override
    public final void onStatus(String message, int code) {
        // only codes REFUSED and FAILED keep their message
        if (code == Downloader.REFUSED || code == Downloader.FAILED) {
            activity.downloadMessage = message;
        }
    }

    final Audioplayer_1586188830_28fdd2588b activity;
    final AudioItem item;
}
