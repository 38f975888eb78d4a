/*
 * Answers connectivity questions from the active network's NetworkInfo. Each public check reads a
 * missing connectivity service or no active network as false.
 */
package com.pridevo.unifi.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager gives null, which all three public checks treat as not connected.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /** Some network is connected or connecting. */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnectedOrConnecting();
    }

    /** The active network is connected, so the internet can be reached through it. */
    public static boolean isConnectedToInternet(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnectedToWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Needs both a finished connection and the Wi-Fi type, so a Wi-Fi network that is still
        // connecting returns false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
