/*
 * Handles the result of a track info lookup for an audio item: it closes dialog 3, stops the
 * request, fills the owner's info fields from the item and the returned track info, marks the info
 * ready, prepares the dialog and shows dialog 2.
 */
package com.renletix.djrmxttdonate;

final class Audioplayer_1586188830_a86f123a1d$17
	implements TrackInfoListener
{

	final Audioplayer_1586188830_28fdd2588b owner;
	final AudioItem item;

	Audioplayer_1586188830_a86f123a1d$17(Audioplayer_1586188830_28fdd2588b owner, AudioItem audioitem)
	{
		this.owner = owner;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.stopTrackInfoRequest();
		owner.infoTitle = item.title;
		// A null trackinfo blanks artist, album and year, so no values from an earlier track
		// remain.
		if (trackinfo != null)
		{
			owner.infoArtist = trackinfo.artist;
			owner.infoAlbum = trackinfo.album;
			owner.infoYear = trackinfo.year;
		} else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		// The comment is blanked on every call, and the description always comes from the item.
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.updateTrackInfo();
		owner.trackInfoReady = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
