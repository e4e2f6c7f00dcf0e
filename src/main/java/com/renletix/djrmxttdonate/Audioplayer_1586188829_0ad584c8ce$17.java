/*
 * Receives track info for one audio item and shows it in dialog 2, after removing dialog 3 and
 * stopping the outstanding request.
 */
package com.renletix.djrmxttdonate;

final class Audioplayer_1586188829_0ad584c8ce$17
  implements TrackInfoListener
{
  final Audioplayer_1586188830_28fdd2588b outer;
  final AudioItem item;
  
  Audioplayer_1586188829_0ad584c8ce$17(Audioplayer_1586188830_28fdd2588b outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.outer.removeDialog(3);
    
    this.outer.stopTrackInfoRequest();
    
    // Title and description always come from the item; info supplies only artist, album and year,
    // and the comment is always blank.
    this.outer.infoTitle = this.item.title;
    // A null info still shows the dialog, with artist, album and year blank.
    if (info != null)
    {
      this.outer.infoArtist = info.artist;
      this.outer.infoAlbum = info.album;
      this.outer.infoYear = info.year;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
    }
    this.outer.infoComment = "";
    this.outer.infoDescription = this.item.description;
    
    this.outer.updateTrackInfo();
    this.outer.trackInfoReady = true;
    
    // Prepared after the fields and ready flag are set.
    this.outer.prepareTrackInfoDialog();
    
    this.outer.showDialog(2);
  }
}
