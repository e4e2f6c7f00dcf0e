package com.renletix.djrmxttdonate;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows the "unable to get track info" toast.
 */
final class Audioplayer_1586188830_44d4206803$19
        implements Runnable
{
    final Audioplayer_1586188830_28fdd2588b outer;

    Audioplayer_1586188830_44d4206803$19(Audioplayer_1586188830_28fdd2588b activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The activity serves as the context.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
