package com.renletix.djrmxttdonate;

final class Audioplayer_1586188830_a86f123a1d$17
	implements InfoCallback
{

	final Audioplayer_1586188830_a86f123a1d owner;
	final AudioItem item;

	Audioplayer_1586188830_a86f123a1d$17(Audioplayer_1586188830_a86f123a1d audioplayer_1586188830_a86f123a1d, AudioItem audioitem)
	{
		owner = audioplayer_1586188830_a86f123a1d;
		item = audioitem;
	}

	/**
	 * Refreshes the owner's info fields from the track info, then shows dialog 2.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		Audioplayer_1586188830_a86f123a1d.access$5300(owner);
		owner.infoTitle = item.title;
		// A null trackinfo blanks artist, album and genre, so no values from an earlier track
		// remain.
		if (trackinfo != null)
		{
			owner.infoArtist = trackinfo.artist;
			owner.infoAlbum = trackinfo.album;
			owner.infoGenre = trackinfo.genre;
		} else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		// The comment is always cleared.
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audioplayer_1586188830_a86f123a1d.access$5100(owner);
		owner.showingTrackInfo = true;
		Audioplayer_1586188830_a86f123a1d.access$5500(owner);
		owner.showDialog(2);
	}
}
