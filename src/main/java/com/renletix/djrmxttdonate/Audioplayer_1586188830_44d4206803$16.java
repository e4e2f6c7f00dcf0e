package com.renletix.djrmxttdonate;

/**
 * Receives callbacks from Downloader.
 */
final class Audioplayer_1586188830_44d4206803$16 implements Downloader.Callback {
    final Audioplayer_1586188830_28fdd2588b outer;
    final AudioItem item;

    Audioplayer_1586188830_44d4206803$16(Audioplayer_1586188830_28fdd2588b activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onComplete(DownloadResult download)
    {
        outer.onTrackDownloaded(item, download);
    }

    /**
     * Other codes leave downloadMessage unchanged, so it keeps the latest message for code REFUSED or
     * FAILED.
     */
    @Override
    public final void onStatus(String message, int code)
    {
        // Only the messages for codes REFUSED and FAILED are kept
        if (code == Downloader.REFUSED || code == Downloader.FAILED)
            outer.downloadMessage = message;
    }
}
