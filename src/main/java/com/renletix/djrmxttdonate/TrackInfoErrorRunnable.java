/*
 * Reports to the user, on the given activity, that track info could not be obtained, using a long
 * toast of the unable_to_get_track_info string.
 */
package com.renletix.djrmxttdonate;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast.
 */
final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audioplayer_1586188830_28fdd2588b activity;

  TrackInfoErrorRunnable(Audioplayer_1586188830_28fdd2588b activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
