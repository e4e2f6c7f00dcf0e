/*
 * Closes dialog 3 on the given activity and shows a long toast saying the track info could not be
 * obtained.
 */
package com.renletix.djrmxttdonate;

import android.widget.Toast;

final class Audioplayer_1586188829_563c24ba2b$19 implements Runnable
  {

  Audioplayer_1586188829_563c24ba2b$19(Audioplayer_1586188830_28fdd2588b activity)
    {
    this.activity = activity;
    }

  @Override
  public final void run()
    {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

  private final Audioplayer_1586188830_28fdd2588b activity;
  }
