package com.renletix.djrmxttdonate;

import android.widget.Toast;

/**
 * Runs when track info cannot be obtained.
 */
final class Audioplayer_1586188830_86af91735f$19 implements Runnable {

    final Audioplayer_1586188830_28fdd2588b this$0;

    Audioplayer_1586188830_86af91735f$19(Audioplayer_1586188830_28fdd2588b activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed first; 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
