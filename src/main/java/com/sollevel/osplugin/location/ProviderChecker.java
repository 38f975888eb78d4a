package com.sollevel.osplugin.location;

import android.content.Context;
import android.location.LocationManager;

/**
 * Checks the device's location providers.
 */
public class ProviderChecker
{
    private ProviderChecker()
    {
    }

    /** GPS or network location is switched on. */
    public static boolean isAnyProviderEnabled(Context context)
    {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
