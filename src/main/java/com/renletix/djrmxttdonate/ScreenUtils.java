/*
 * Static helpers that read the current Configuration from a Context's resources, so results follow
 * the configuration that Context holds.
 */
package com.renletix.djrmxttdonate;

import android.content.Context;
import android.content.res.Configuration;

final class ScreenUtils {

    private ScreenUtils() {
    }

    static boolean isLandscape(Context context) {
        // False for portrait and for an undefined orientation.
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The screen's width in dp.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getConfiguration().screenWidthDp;
    }
}
