/*
 * Reports whether device location is switched on, reading the location-mode setting on KitKat and
 * later and the allowed-providers list on older releases.
 */
package com.pridevo.unifi.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class LocationUtils {
    public static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                // Any mode other than off, such as battery saving, counts as enabled.
                return (mode != Settings.Secure.LOCATION_MODE_OFF);
            } catch (Settings.SettingNotFoundException e) {
                // A missing setting is logged and treated as disabled.
                FirebaseCrashlytics.getInstance().recordException(e);
                return false;
            }
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // A null or empty provider list means location is off.
            return !TextUtils.isEmpty(locationProviders);
        }
    }
}
