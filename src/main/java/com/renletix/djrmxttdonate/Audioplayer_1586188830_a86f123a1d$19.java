/*
 * Closes dialog 3 and shows a long toast with the unable-to-get-track-info message, using the
 * owner as the toast's context.
 */
package com.renletix.djrmxttdonate;

import android.widget.Toast;

final class Audioplayer_1586188830_a86f123a1d$19
	implements Runnable
{

	final Audioplayer_1586188830_28fdd2588b owner;

	Audioplayer_1586188830_a86f123a1d$19(Audioplayer_1586188830_28fdd2588b owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
