package com.pridevo.unifi.utils;

import android.content.Context;
import android.content.res.Configuration;

public class DeviceUtils {
    /** A tablet is a screen at least 600 dp wide in its narrower direction. */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
