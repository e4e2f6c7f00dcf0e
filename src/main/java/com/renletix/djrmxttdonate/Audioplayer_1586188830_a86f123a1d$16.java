package com.renletix.djrmxttdonate;

/**
 * Forwards a loaded playlist result for one item to the owner.
 */
final class Audioplayer_1586188830_a86f123a1d$16
	implements Downloader.Callback
{

	final Audioplayer_1586188830_28fdd2588b owner;
	final AudioItem item;

	Audioplayer_1586188830_a86f123a1d$16(Audioplayer_1586188830_28fdd2588b audioplayer_1586188830_a86f123a1d, AudioItem audioitem)
	{
		owner = audioplayer_1586188830_a86f123a1d;
		item = audioitem;
	}

	@Override
	public final void onComplete(DownloadResult playlistresult)
	{
		owner.onTrackDownloaded(item, playlistresult);
	}

	@Override
	public final void onStatus(String s, int i)
	{
		// Only codes -3 and -1 store the message. Other error codes are ignored.
		if (i == -3 || i == -1)
		{
			owner.downloadMessage = s;
		}
	}
}
