/*
 * Shows track info for an item without lookup data: it closes dialog 3, stops the request and
 * shows dialog 2 with only the item's title and description.
 */
package com.renletix.djrmxttdonate;

final class Audioplayer_1586188830_a86f123a1d$18
	implements Runnable
{

	final Audioplayer_1586188830_28fdd2588b owner;
	final AudioItem item;

	Audioplayer_1586188830_a86f123a1d$18(Audioplayer_1586188830_28fdd2588b owner, AudioItem audioitem)
	{
		this.owner = owner;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.stopTrackInfoRequest();
		// Here the dialog is prepared before the fields are filled and before trackInfoReady is
		// set.
		owner.prepareTrackInfoDialog();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.updateTrackInfo();
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
