package com.renletix.djrmxttdonate;

/**
 * Forwards a loaded playlist result for one item to the owner.
 */
final class Audioplayer_1586188830_a86f123a1d$16
	implements Downloader.Callback
{

	final Audioplayer_1586188830_28fdd2588b owner;
	final AudioItem item;

	Audioplayer_1586188830_a86f123a1d$16(Audioplayer_1586188830_28fdd2588b owner, AudioItem audioitem)
	{
		this.owner = owner;
		item = audioitem;
	}

	@Override
	public final void onComplete(DownloadResult result)
	{
		owner.onTrackDownloaded(item, result);
	}

	@Override
	public final void onStatus(String message, int code)
	{
		// Only codes REFUSED and FAILED store the message. Other error codes are ignored.
		if (code == Downloader.REFUSED || code == Downloader.FAILED)
		{
			owner.downloadMessage = message;
		}
	}
}
