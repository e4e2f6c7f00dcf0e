package com.renletix.djrmxttdonate;

final class Audioplayer_1586188829_563c24ba2b$16 implements Downloader.Callback
  {

  Audioplayer_1586188829_563c24ba2b$16(Audioplayer_1586188830_28fdd2588b activity, AudioItem audioitem)
    {
    this.activity = activity;
    item = audioitem;
    }

  @Override
  public final void onComplete(DownloadResult download)
    {
    activity.onTrackDownloaded(item, download);
    }

  @Override
  public final void onStatus(String message, int code)
    {
    // Only codes REFUSED and FAILED record the message. Any other error code is ignored here.
    if (code == Downloader.REFUSED || code == Downloader.FAILED)
      activity.downloadMessage = message;
    }

  private final Audioplayer_1586188830_28fdd2588b activity;
  private final AudioItem item;
  }
