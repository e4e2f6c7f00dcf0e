package com.renletix.djrmxttdonate;

final class Audioplayer_1586188829_0ad584c8ce$17
  implements TrackInfoListener
{
  final Audioplayer_1586188829_0ad584c8ce outer;
  final AudioItem item;
  
  Audioplayer_1586188829_0ad584c8ce$17(Audioplayer_1586188829_0ad584c8ce outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.outer.removeDialog(3);
    
    Audioplayer_1586188829_0ad584c8ce.access$5300(this.outer);
    
    this.outer.infoTitle = this.item.title;
    // A null info still shows the dialog, with artist, album and genre blank.
    if (info != null)
    {
      this.outer.infoArtist = info.artist;
      this.outer.infoAlbum = info.album;
      this.outer.infoGenre = info.genre;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.path;
    
    Audioplayer_1586188829_0ad584c8ce.access$5100(this.outer);
    // All info fields and the ready flag are set before dialog 2 is shown.
    this.outer.trackInfoReady = true;
    
    Audioplayer_1586188829_0ad584c8ce.access$5500(this.outer);
    
    this.outer.showDialog(2);
  }
}
