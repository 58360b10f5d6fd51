/*
 * Answers whether a network is connected, using a context stored once through init.
 */
package com.zenbera.djjalandatarviralfullbass;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
final class ConnectivityChecker {
    private static Context context;

    private ConnectivityChecker() {
    }

    /**
     * Must run before checkConnectivityNow, which uses the stored context.
     */
    static void init(Context applicationContext) {
        context = applicationContext;
    }

    static boolean checkConnectivityNow() {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network counts as not connected.
        return network != null && network.isConnected();
    }
}
