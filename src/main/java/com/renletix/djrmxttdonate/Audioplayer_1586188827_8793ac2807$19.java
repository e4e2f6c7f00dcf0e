/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained, leaving every
 * info field unchanged.
 */
package com.renletix.djrmxttdonate;

import android.widget.Toast;

final class Audioplayer_1586188827_8793ac2807$19 implements Runnable {
    final Audioplayer_1586188830_28fdd2588b activity;

    Audioplayer_1586188827_8793ac2807$19(Audioplayer_1586188830_28fdd2588b activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
