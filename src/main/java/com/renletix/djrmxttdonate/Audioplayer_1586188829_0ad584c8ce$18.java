package com.renletix.djrmxttdonate;

final class Audioplayer_1586188829_0ad584c8ce$18
  implements Runnable
{
  final Audioplayer_1586188830_28fdd2588b outer;
  final AudioItem item;
  
  Audioplayer_1586188829_0ad584c8ce$18(Audioplayer_1586188830_28fdd2588b outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Shows dialog 2 with only the title and description. Unlike the listener version, prepareTrackInfoDialog runs
    // here before the fields are filled.
    this.outer.removeDialog(3);
    
    this.outer.stopTrackInfoRequest();
    this.outer.prepareTrackInfoDialog();
    
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoYear = "";
    this.outer.infoComment = "";
    this.outer.infoDescription = this.item.description;
    this.outer.updateTrackInfo();
    this.outer.trackInfoReady = true;
    
    this.outer.showDialog(2);
  }
}
