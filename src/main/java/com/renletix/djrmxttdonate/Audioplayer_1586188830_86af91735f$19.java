/*
 * When track info cannot be fetched, removes dialog 3 from the activity and shows a long toast
 * with the failure message.
 */
package com.renletix.djrmxttdonate;

import android.widget.Toast;

final class Audioplayer_1586188830_86af91735f$19 implements Runnable {

    final Audioplayer_1586188830_28fdd2588b activity;

    Audioplayer_1586188830_86af91735f$19(Audioplayer_1586188830_28fdd2588b activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
