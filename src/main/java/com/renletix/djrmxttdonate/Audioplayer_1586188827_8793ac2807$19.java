package com.renletix.djrmxttdonate;

import android.widget.Toast;

final class Audioplayer_1586188827_8793ac2807$19 implements Runnable {
    final Audioplayer_1586188830_28fdd2588b this$0;

    Audioplayer_1586188827_8793ac2807$19(Audioplayer_1586188830_28fdd2588b activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
