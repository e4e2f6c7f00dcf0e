package com.renletix.djrmxttdonate;

final class Audioplayer_1586188829_563c24ba2b$17 implements TrackInfoListener
  {

  Audioplayer_1586188829_563c24ba2b$17(Audioplayer_1586188829_563c24ba2b activity, AudioItem audioitem)
    {
    this.activity = activity;
    item = audioitem;
    }

  @Override
  public final void onTrackInfo(TrackInfo info)
    {
    // All track fields are set before showDialog(2). A null info clears artist, album and genre
    // instead of keeping the previous track's values.
    activity.removeDialog(3);
    activity.hideProgressDialogIfProgressFinished();
    activity.trackName = item.name;
    if (info != null)
      {
      activity.trackArtist = info.artist;
      activity.trackAlbum = info.album;
      activity.trackGenre = info.genre;
      }
    else
      {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackGenre = "";
      }
    // The comment field is cleared on both branches.
    activity.trackComment = "";
    activity.trackUrl = item.url;
    activity.showNetworkStatus();
    activity.showInfo = true;
    activity.showPlaylistIfOnLandscapeDevice();
    activity.showDialog(2);
    }

  private final Audioplayer_1586188829_563c24ba2b activity;
  private final AudioItem item;
  }
