/*
 * Static helpers for reaching the running Application without a Context and for asking whether a
 * network is connected.
 */
package com.renletix.djrmxttdonate;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * The running application, taken from the process's ActivityThread for callers that hold no
     * context.
     */
    static Application application() {
        try {
            // Calls the static currentApplication by reflection; any reflective failure is
            // rethrown as IllegalStateException.
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Asks the system's ConnectivityManager whether a network is connected.
     */
    @SuppressWarnings("deprecation")
    static boolean isAvailable() {
        ConnectivityManager cm = (ConnectivityManager)
                application().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null active network, as when there is none, gives false.
        return info != null && info.isConnected();
    }
}
