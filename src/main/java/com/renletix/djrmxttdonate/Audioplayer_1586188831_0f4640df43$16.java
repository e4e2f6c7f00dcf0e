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

	Audioplayer_1586188831_0f4640df43$16( Audioplayer_1586188830_28fdd2588b audioplayer_1586188831_0f4640df43 , AudioItem item )
	{
		this.owner = audioplayer_1586188831_0f4640df43;
		this.item = item;
	}


	@Override
	public final void onComplete( DownloadResult result ) 
	{
		this.owner.onTrackDownloaded( item, result );
	}

	@Override
	public final void onStatus( String remoteBaseUrl, int downloadError ) 
	{
		// remember the source only for error codes -3 and -1
		if ( downloadError == -3 
				|| downloadError == -1 )
		{
			// Other codes leave downloadMessage as it was, so it keeps the last -3 or -1 source.
			this.owner.downloadMessage = remoteBaseUrl;
		}
	}
}
