package com.renletix.djrmxttdonate;

/**
 * Download callback tied to one item; successful results are forwarded to the owner together with
 * that item.
 */
final class Audioplayer_1586188831_0f4640df43$16
	implements Downloader.Callback
{
	
	final Audioplayer_1586188830_28fdd2588b owner;
	
	final AudioItem item;

	Audioplayer_1586188831_0f4640df43$16( Audioplayer_1586188830_28fdd2588b owner , AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void onComplete( DownloadResult result ) 
	{
		this.owner.onTrackDownloaded( item, result );
	}

	@Override
	public final void onStatus( String message, int code ) 
	{
		// remember the message only for error codes REFUSED and FAILED
		if ( code == Downloader.REFUSED
				|| code == Downloader.FAILED )
		{
			// Other codes leave downloadMessage as it was, so it keeps the last REFUSED or FAILED message.
			this.owner.downloadMessage = message;
		}
	}
}
