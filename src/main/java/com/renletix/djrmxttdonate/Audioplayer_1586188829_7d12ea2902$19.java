/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, touching no
 * track fields and setting no ready flag.
 */
package com.renletix.djrmxttdonate;

import android.widget.Toast;

final class Audioplayer_1586188829_7d12ea2902$19 implements Runnable {
    Audioplayer_1586188829_7d12ea2902$19(Audioplayer_1586188830_28fdd2588b activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1586188830_28fdd2588b activity;
}
