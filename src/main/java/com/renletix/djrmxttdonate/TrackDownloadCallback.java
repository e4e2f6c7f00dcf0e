/*
 * Passes a download for one AudioItem back to the activity: completion hands the item and result
 * to onTrackDownloaded, and a status report can update the activity's downloadMessage.
 */
package com.renletix.djrmxttdonate;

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
    // the message is kept only for codes REFUSED and FAILED
    if ((code == Downloader.REFUSED) || (code == Downloader.FAILED))
      this.activity.downloadMessage = message;
  }
}
