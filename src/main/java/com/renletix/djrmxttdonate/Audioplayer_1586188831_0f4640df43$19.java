package com.renletix.djrmxttdonate;

import android.widget.Toast;

final class Audioplayer_1586188831_0f4640df43$19
	implements Runnable
{

	final Audioplayer_1586188830_28fdd2588b owner;
	
	Audioplayer_1586188831_0f4640df43$19( Audioplayer_1586188830_28fdd2588b owner )
	{
		this.owner = owner;
	}

	/**
	 * Only closes dialog 3 and shows a toast. trackInfoReady and the info fields are left unchanged,
	 * and dialog 2 is not shown.
	 */
	@Override
	public final void run() 
	{
		// close the loading dialog
		owner.removeDialog( 3 );
		Toast.makeText( owner
				, R.string.unable_to_get_track_info
				, Toast.LENGTH_LONG ).show();
	}
}
