/*
 * Fills the activity's track-info fields from the AudioItem alone, blanking artist, album, year
 * and comment. It then stops the pending info request and replaces dialog 3 with dialog 2.
 */
package com.renletix.djrmxttdonate;

final class ApplyTrackInfoRunnable
  implements Runnable
{
  final Audioplayer_1586188830_28fdd2588b activity;
  final AudioItem item;

  ApplyTrackInfoRunnable(Audioplayer_1586188830_28fdd2588b activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.stopTrackInfoRequest();
    // Unlike TrackInfoCallback, prepareTrackInfoDialog runs here before the fields are filled
    // rather than after.
    this.activity.prepareTrackInfoDialog();
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    this.activity.updateTrackInfo();
    this.activity.trackInfoReady = true;
    this.activity.showDialog(2);
  }
}
