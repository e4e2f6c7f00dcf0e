package com.renletix.djrmxttdonate;

import android.widget.Toast;

/**
 * Runs when track info cannot be fetched.
 */
final class Audioplayer_1586188829_7d12ea2902$19 implements Runnable {
    Audioplayer_1586188829_7d12ea2902$19(Audioplayer_1586188830_28fdd2588b audioplayer_1586188829_7d12ea) {
        this$0 = audioplayer_1586188829_7d12ea;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1586188830_28fdd2588b this$0;
}
