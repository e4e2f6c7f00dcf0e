package com.renletix.djrmxttdonate;

final class Audioplayer_1586188831_0f4640df43$17
	implements TrackInfoListener
{
	
	final Audioplayer_1586188831_0f4640df43 owner;
	
	final AudioItem item;
	
	Audioplayer_1586188831_0f4640df43$17( Audioplayer_1586188831_0f4640df43 audioplayer_1586188831_0f4640df43 , AudioItem item )
	{
		this.owner = audioplayer_1586188831_0f4640df43;
		this.item = item;
	}

	/**
	 * Fills the info fields from trackInfo, using empty strings when it is null. infoComment is
	 * always empty.
	 */
	@Override
	public final void onTrackInfo( final TrackInfo trackInfo ) 
	{
		// close the loading dialog
		owner.removeDialog( 3 );
		Audioplayer_1586188831_0f4640df43.access$5300( this.owner );
		this.owner.infoTitle = this.item.title;
		// if we resolve a result
		if ( trackInfo != null )
		{
			this.owner.infoName = trackInfo.name;
			this.owner.infoArtist = trackInfo.artist;
			this.owner.infoAlbum = trackInfo.album;
		} 
		else
		{
			// we couldn't resolve the TrackInfo, leave the fields empty
			this.owner.infoName = "";
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
		}
		this.owner.infoComment = "";
		this.owner.infoDescription = this.item.description;

		Audioplayer_1586188831_0f4640df43.access$5100( this.owner );

		// Set only after every info field is assigned, and just before dialog 2 is shown.
		owner.infoReady = true;

		Audioplayer_1586188831_0f4640df43.access$5500( this.owner );
		// show the track info dialog
		owner.showDialog( 2 );

	}
}
