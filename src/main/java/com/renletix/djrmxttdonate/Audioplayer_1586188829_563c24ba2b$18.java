package com.renletix.djrmxttdonate;

final class Audioplayer_1586188829_563c24ba2b$18 implements Runnable
  {

  Audioplayer_1586188829_563c24ba2b$18(Audioplayer_1586188830_28fdd2588b activity, AudioItem audioitem)
    {
    this.activity = activity;
    item = audioitem;
    }

  @Override
  public final void run()
    {
    // Same result as the null-info case of the track-info listener, except
    // prepareTrackInfoDialog runs before the track fields are filled.
    activity.removeDialog(3);
    activity.stopTrackInfoRequest();
    activity.prepareTrackInfoDialog();
    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoYear = "";
    activity.infoComment = "";
    activity.infoDescription = item.description;
    activity.updateTrackInfo();
    activity.trackInfoReady = true;
    activity.showDialog(2);
    }

  private final Audioplayer_1586188830_28fdd2588b activity;
  private final AudioItem item;
  }
