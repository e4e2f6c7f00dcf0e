package com.renletix.djrmxttdonate;

final class Audioplayer_1586188829_0ad584c8ce$18
  implements Runnable
{
  final Audioplayer_1586188829_0ad584c8ce outer;
  final AudioItem item;
  
  Audioplayer_1586188829_0ad584c8ce$18(Audioplayer_1586188829_0ad584c8ce outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Shows dialog 2 with only the title and path. Unlike the listener version, access$5500 runs
    // here before the fields are filled.
    this.outer.removeDialog(3);
    
    Audioplayer_1586188829_0ad584c8ce.access$5300(this.outer);
    Audioplayer_1586188829_0ad584c8ce.access$5500(this.outer);
    
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.path;
    Audioplayer_1586188829_0ad584c8ce.access$5100(this.outer);
    this.outer.trackInfoReady = true;
    
    this.outer.showDialog(2);
  }
}
