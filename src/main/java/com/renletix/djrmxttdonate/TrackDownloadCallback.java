package com.renletix.djrmxttdonate;

/**
 * Passes the finished download for its item to the activity.
 */
final class TrackDownloadCallback
  implements Downloader.Callback
{
  final Audioplayer_1586188830_28fdd2588b activity;
  final AudioItem item;

  TrackDownloadCallback(Audioplayer_1586188830_28fdd2588b activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onComplete(DownloadResult result)
  {
    this.activity.onTrackDownloaded(this.item, result);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // the message is kept only for codes -3 and -1
    if ((code == -3) || (code == -1))
      this.activity.downloadMessage = message;
  }
}
