package com.renletix.djrmxttdonate;

final class Audioplayer_1586188829_563c24ba2b$17 implements TrackInfoListener
  {

  Audioplayer_1586188829_563c24ba2b$17(Audioplayer_1586188830_28fdd2588b activity, AudioItem audioitem)
    {
    this.activity = activity;
    item = audioitem;
    }

  @Override
  public final void onTrackInfo(TrackInfo info)
    {
    // All track fields are set before showDialog(2). A null info clears artist, album and year
    // instead of keeping the previous track's values.
    activity.removeDialog(3);
    activity.stopTrackInfoRequest();
    activity.infoTitle = item.title;
    if (info != null)
      {
      activity.infoArtist = info.artist;
      activity.infoAlbum = info.album;
      activity.infoYear = info.year;
      }
    else
      {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoYear = "";
      }
    // The comment field is cleared on both branches.
    activity.infoComment = "";
    activity.infoDescription = item.description;
    activity.updateTrackInfo();
    activity.trackInfoReady = true;
    activity.prepareTrackInfoDialog();
    activity.showDialog(2);
    }

  private final Audioplayer_1586188830_28fdd2588b activity;
  private final AudioItem item;
  }
