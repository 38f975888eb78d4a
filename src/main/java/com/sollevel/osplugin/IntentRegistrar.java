/*
 * Builds the intent filter for each kind of system broadcast the plugin listens to and registers
 * the given receiver through IntentHelper. Each method first asks IntentHelper whether that same
 * receiver object is already registered, and if so it logs and returns. This lets the same
 * receiver be passed in again without a second registration. One shared instance is created on the
 * first getInstance call.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import app.connectivity.util.AppLogger;
import com.sollevel.osplugin.battery.BatteryReceiver;
import com.sollevel.osplugin.location.LocationProviderReceiver;

/**
 * common helper to register the OS intents
 *
 */
class IntentRegistrar extends IntentHelper
{
    private static String tag = "OM.DeviceIntentHelper";

    /**
     * Created lazily by getInstance on first use and shared afterwards.
     */
    private static IntentRegistrar instance;
    private IntentRegistrar(){}

    public static IntentRegistrar getInstance(){
        if(instance == null){
            instance = new IntentRegistrar();
        }
        return instance;
    }

    /**
     * Listens for the connectivity change action. The platform may deliver the last such broadcast
     * right after registration, and OsConnectivityReceiver treats that as its initial sticky
     * broadcast.
     */
    void registerConnectivityReceiver(Context context, OsConnectivityReceiver receiver)
    {
        // The check is per receiver object, so a different OsConnectivityReceiver instance would
        // still be registered.
        if (IntentHelper.isRegistered(receiver))
        {
            AppLogger.i(tag, "screen intent already registered");
            return;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        IntentHelper.registerReceiver(context,receiver,intentFilter);
    }



    /**
     * register screen intents
     *
     * @param context application context
     * @param receiver generic receiver
     */
    void registerScreenReceiver(Context context, ScreenReceiver receiver)
    {
        // Returning here keeps a receiver from being registered twice, which would deliver each
        // screen broadcast to it twice.
        if (IntentHelper.isRegistered(receiver))
        {
            AppLogger.i(tag, "screen intent already registered");
            return;
        }

        // Both screen actions go into one filter, so one receiver sees the screen turning on and
        // off.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        IntentHelper.registerReceiver(context, receiver, filter);
    }
    /**
     * register user intents (multi-user related)
     *
     * @param context application context
     * @param receiver generic receiver
     */

    void registerUserReceiver(Context context, UserIntentReceiver receiver)
    {
        if (IntentHelper.isRegistered(receiver))
        {
            AppLogger.i(tag, "user intent already registered");
            return;
        }

        // Foreground and background user switches share one filter and one receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_BACKGROUND);
        filter.addAction(Intent.ACTION_USER_FOREGROUND);
        IntentHelper.registerReceiver(context, receiver, filter);
    }

    /**
     * register location provider intents
     *
     * @param context application context
     * @param receiver generic receiver
     */
    void registerLocationProviderReceiver(Context context, LocationProviderReceiver receiver){
            if (IntentHelper.isRegistered(receiver))
            {
                AppLogger.i(tag, "Location Provider intent already registered");
                return;
            }
            // Fires when location providers are enabled or disabled.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            IntentHelper.registerReceiver(context, receiver, intentFilter);
    }


    /**
     * register battery intents
     *
     * @param context application context
     * @param receiver generic receiver
     */
    void registerBatteryReceiver(Context context, BatteryReceiver receiver){
        if (IntentHelper.isRegistered(receiver))
        {
            AppLogger.i(tag, "Battery intent already registered");
            return;
        }

        // Battery changes and power-save mode toggles both reach the same BatteryReceiver. The
        // battery action is sticky, so registration returns the current battery state, which
        // IntentHelper logs.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        IntentHelper.registerReceiver(context, receiver, intentFilter);
    }

    void registerLocaleReceiver(Context context, LocaleReceiver receiver)
    {
        if (IntentHelper.isRegistered(receiver))
        {
        	AppLogger.i(tag, "locale intent already registered");
            return;
        }
        // Single-action filter built directly from the locale-changed action.
        IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        IntentHelper.registerReceiver(context,receiver, filter);
    }

    void registerShutdownReceiver(Context context,ShutdownReceiver receiver)
    {
        if (IntentHelper.isRegistered(receiver))
        {
            AppLogger.i(tag, "shutdown intent already registered");
            return;
        }

        // Single-action filter for device shutdown.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        IntentHelper.registerReceiver(context, receiver, filter);
    }


}
