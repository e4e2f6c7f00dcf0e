/*
 * Applies a track-info lookup result for one AudioItem to the activity. It removes dialog 3, stops
 * the request and copies title and description from the item and artist, album and year from the
 * result. It then prepares and shows dialog 2.
 */
package com.renletix.djrmxttdonate;

final class TrackInfoCallback
  implements TrackInfoListener
{
  final Audioplayer_1586188830_28fdd2588b activity;
  final AudioItem item;

  TrackInfoCallback(Audioplayer_1586188830_28fdd2588b activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    this.activity.stopTrackInfoRequest();
    this.activity.infoTitle = this.item.title;
    // A null result blanks artist, album and year, so values from an earlier track are not shown.
    if (info != null)
    {
      this.activity.infoArtist = info.artist;
      this.activity.infoAlbum = info.album;
      this.activity.infoYear = info.year;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
    }
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    this.activity.updateTrackInfo();
    this.activity.trackInfoReady = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
