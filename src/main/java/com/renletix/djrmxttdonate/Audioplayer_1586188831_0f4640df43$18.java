package com.renletix.djrmxttdonate;

final class Audioplayer_1586188831_0f4640df43$18
	implements Runnable
{

	final Audioplayer_1586188831_0f4640df43 owner;
	
	final AudioItem item;
	
	Audioplayer_1586188831_0f4640df43$18( Audioplayer_1586188831_0f4640df43 audioplayer_1586188831_0f4640df43 , AudioItem item )
	{
		this.owner = audioplayer_1586188831_0f4640df43;
		this.item = item;
	}

	/**
	 * Fallback with no track info. It sets the same fields as onTrackInfo() does for null input,
	 * but access$5500 runs before the fields are set rather than after infoReady.
	 */
	@Override
	public final void run() 
	{
		// close the loading dialog
		owner.removeDialog( 3 );
		Audioplayer_1586188831_0f4640df43.access$5300( this.owner );

		Audioplayer_1586188831_0f4640df43.access$5500( this.owner );
		this.owner.infoTitle = this.item.title;
		// no track info available
		this.owner.infoName = "";
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoComment = "";
		this.owner.infoDescription = this.item.description;

		Audioplayer_1586188831_0f4640df43.access$5100( this.owner );

		owner.infoReady = true;

		// show the track info dialog
		owner.showDialog( 2 );
	}
}
