package com.ixvirio.hotspot.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network state helpers of the hotspot session reporter. */
public final class CoreUtils
{
    private CoreUtils()
    {
    }

    /** Whether Wi-Fi is the connected network (the second argument is not used). */
    public static boolean isWifiConnected(Context context, Object unused)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm == null ? null : cm.getActiveNetworkInfo();
        return active != null && active.isConnected() && active.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
