package com.sollevel.osplugin.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.sollevel.osplugin.OsEventReceiver;

/**
 * When a location provider is switched on, asks again for the position that may have found
 * none before.
 */
public class LocationProviderReceiver extends OsEventReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);
        if (intent != null && LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())
                && ProviderChecker.isAnyProviderEnabled(context))
        {
            LocationClient.getInstance(context).register(true, true);
        }
    }
}
