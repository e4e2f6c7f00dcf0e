package com.renletix.djrmxttdonate;

final class Audioplayer_1586188829_0ad584c8ce$16
  implements Downloader.Callback
{
  final Audioplayer_1586188830_28fdd2588b outer;
  final AudioItem item;
  
  Audioplayer_1586188829_0ad584c8ce$16(Audioplayer_1586188830_28fdd2588b outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onComplete(DownloadResult result)
  {
    this.outer.onTrackDownloaded(this.item, result);
  }
  
  /**
   * Only codes REFUSED and FAILED keep their message on the outer object. Every other code is dropped.
   */
  @Override
  public final void onStatus(String message, int code)
  {
    if ((code == Downloader.REFUSED) || (code == Downloader.FAILED)) {
      this.outer.downloadMessage = message;
    }
  }
}
