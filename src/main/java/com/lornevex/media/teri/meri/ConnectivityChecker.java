/*
 * init must run before isAvailable, which returns false until then; init keeps the service of the
 * application context, so no activity is held.
 */
package com.lornevex.media.teri.meri;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network, from the connectivity service of the context
 * that init was given.
 */
final class ConnectivityChecker {
    private static ConnectivityManager connectivityManager;

    private ConnectivityChecker() {
    }

    static void init(Context context) {
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static boolean isAvailable() {
        // No active network, or one that is not connected, counts as unavailable.
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }
}
