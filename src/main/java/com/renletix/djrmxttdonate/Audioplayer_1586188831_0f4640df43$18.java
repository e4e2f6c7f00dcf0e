package com.renletix.djrmxttdonate;

final class Audioplayer_1586188831_0f4640df43$18
	implements Runnable
{

	final Audioplayer_1586188830_28fdd2588b owner;
	
	final AudioItem item;
	
	Audioplayer_1586188831_0f4640df43$18( Audioplayer_1586188830_28fdd2588b owner , AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Fallback with no track info. It sets the same fields as onTrackInfo() does for null input,
	 * but prepareTrackInfoDialog runs before the fields are set rather than after trackInfoReady.
	 */
	@Override
	public final void run() 
	{
		// close the loading dialog
		owner.removeDialog( 3 );
		this.owner.stopTrackInfoRequest();

		this.owner.prepareTrackInfoDialog();
		this.owner.infoTitle = this.item.title;
		// no track info available
		this.owner.infoYear = "";
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoComment = "";
		this.owner.infoDescription = this.item.description;

		this.owner.updateTrackInfo();

		owner.trackInfoReady = true;

		// show the track info dialog
		owner.showDialog( 2 );
	}
}
