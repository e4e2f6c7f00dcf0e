package com.renletix.djrmxttdonate;

final class Audioplayer_1586188829_563c24ba2b$16 implements Downloader.Callback
  {

  Audioplayer_1586188829_563c24ba2b$16(Audioplayer_1586188829_563c24ba2b activity, AudioItem audioitem)
    {
    this.activity = activity;
    item = audioitem;
    }

  @Override
  public final void onDownloaded(DownloadResult download)
    {
    activity.onDownload(item, download);
    }

  @Override
  public final void onError(String path, int errorCode)
    {
    // Only codes -3 and -1 record the path. Any other error code is ignored here.
    if (errorCode == -3 || errorCode == -1)
      activity.downloadErrorPath = path;
    }

  private final Audioplayer_1586188829_563c24ba2b activity;
  private final AudioItem item;
  }
