package com.renletix.djrmxttdonate;

/**
 * Download callback tied to one item; successful results are forwarded to the owner together with
 * that item.
 */
final class Audioplayer_1586188831_0f4640df43$16
	implements Downloader.Callback
{
	
	final Audioplayer_1586188831_0f4640df43 owner;
	
	final AudioItem item;

	Audioplayer_1586188831_0f4640df43$16( Audioplayer_1586188831_0f4640df43 audioplayer_1586188831_0f4640df43 , AudioItem item )
	{
		this.owner = audioplayer_1586188831_0f4640df43;
		this.item = item;
	}


	@Override
	public final void onDownloaded( DownloadResult result ) 
	{
		Audioplayer_1586188831_0f4640df43.access$3300( this.owner, item, result );
	}

	@Override
	public final void onDownloadError( String remoteBaseUrl, int downloadError ) 
	{
		// remember the source only for error codes -3 and -1
		if ( downloadError == -3 
				|| downloadError == -1 )
		{
			// Other codes leave failedDownloadUrl as it was, so it keeps the last -3 or -1 source.
			this.owner.failedDownloadUrl = remoteBaseUrl;
		}
	}
}
