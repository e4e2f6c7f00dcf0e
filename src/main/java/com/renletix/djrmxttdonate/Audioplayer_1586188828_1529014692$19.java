package com.renletix.djrmxttdonate;

import android.widget.Toast;

final class Audioplayer_1586188828_1529014692$19
    implements Runnable
{
    final Audioplayer_1586188830_28fdd2588b this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1586188828_1529014692$19(Audioplayer_1586188830_28fdd2588b audioplayer)
    {
        this$0 = audioplayer;
    }
}
