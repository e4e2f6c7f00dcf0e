package com.renletix.djrmxttdonate;

/**
 * Receives callbacks from Downloader.
 */
final class Audioplayer_1586188830_44d4206803$16 implements Downloader.Callback {
    final /* synthetic */ Audioplayer_1586188830_28fdd2588b outer;
    final /* synthetic */ AudioItem item;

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
     * Other codes leave downloadMessage unchanged, so it keeps the latest message for code -3 or
     * -1.
     */
    @Override
    public final void onStatus(String message, int code)
    {
        // Only the messages for codes -3 and -1 are kept
        if (code == -3 || code == -1)
            outer.downloadMessage = message;
    }
}
