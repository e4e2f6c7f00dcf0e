package com.renletix.djrmxttdonate;

final class Audioplayer_1586188829_563c24ba2b$18 implements Runnable
  {

  Audioplayer_1586188829_563c24ba2b$18(Audioplayer_1586188829_563c24ba2b activity, AudioItem audioitem)
    {
    this.activity = activity;
    item = audioitem;
    }

  @Override
  public final void run()
    {
    // Same result as the null-info case of the track-info listener, except
    // showPlaylistIfOnLandscapeDevice runs before the track fields are filled.
    activity.removeDialog(3);
    activity.hideProgressDialogIfProgressFinished();
    activity.showPlaylistIfOnLandscapeDevice();
    activity.trackName = item.name;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackGenre = "";
    activity.trackComment = "";
    activity.trackUrl = item.url;
    activity.showNetworkStatus();
    activity.showInfo = true;
    activity.showDialog(2);
    }

  private final Audioplayer_1586188829_563c24ba2b activity;
  private final AudioItem item;
  }
