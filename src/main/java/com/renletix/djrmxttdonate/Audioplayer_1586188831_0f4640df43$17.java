package com.renletix.djrmxttdonate;

final class Audioplayer_1586188831_0f4640df43$17
	implements TrackInfoListener
{
	
	final Audioplayer_1586188830_28fdd2588b owner;
	
	final AudioItem item;
	
	Audioplayer_1586188831_0f4640df43$17( Audioplayer_1586188830_28fdd2588b owner , AudioItem item )
	{
		this.owner = owner;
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
		this.owner.stopTrackInfoRequest();
		this.owner.infoTitle = this.item.title;
		// if we resolve a result
		if ( trackInfo != null )
		{
			this.owner.infoYear = trackInfo.year;
			this.owner.infoArtist = trackInfo.artist;
			this.owner.infoAlbum = trackInfo.album;
		} 
		else
		{
			// we couldn't resolve the TrackInfo, leave the fields empty
			this.owner.infoYear = "";
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
		}
		this.owner.infoComment = "";
		this.owner.infoDescription = this.item.description;

		this.owner.updateTrackInfo();

		// Set only after every info field is assigned, and just before dialog 2 is shown.
		owner.trackInfoReady = true;

		this.owner.prepareTrackInfoDialog();
		// show the track info dialog
		owner.showDialog( 2 );

	}
}
