/*
 * Reports whether the device is online by asking the system connectivity service through the
 * app-wide context from AppContext.
 */
package com.valtavio.SuzeOrmanFreeApp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks, through the application's ConnectivityManager.
 */
public final class ConnectivityUtils {

    private ConnectivityUtils() {
    }

    /**
     * True when the device has an active network that is connected.
     */
    public static boolean isAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, hence the null check before
        // isConnected.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
