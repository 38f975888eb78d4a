/*
 * Process-wide setup of the plugin's OS listeners, created once through getInstance with the first
 * context supplied. Construction registers the location client, creates the fixed receivers and
 * registers connectivity first, then the screen, user, locale, shutdown, battery and
 * location-provider receivers. It then subscribes the location request listener to the EventBus.
 * Wi-Fi receivers are separate: registerWifiIntents creates and registers them through
 * WifiIntentHelper on demand, and unregisterWifiIntents removes them through IntentHelper. System
 * managers are looked up once and cached in static fields.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import app.connectivity.bus.EventBus;
import app.connectivity.util.AppLogger;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.osplugin.battery.BatteryReceiver;
import com.sollevel.osplugin.location.LocationClient;
import com.sollevel.osplugin.location.LocationProviderReceiver;

/**
 * Helper Class to initialize the OS event listeners
 *
 */

public class OsPluginInitializer
{
    private static String tag = "OM.Initializer";

    private Context appContext = null;
    /**
     * Set by the first getInstance call; later calls return it and ignore their context.
     */
    private static OsPluginInitializer instance = null;
    private static ConnectivityManager connectivityManager = null;

    private WifiIntentHelper receiverRegistry = null;
    private IntentRegistrar intentRegistrar = null;

    private LocationRequestListener locationListener;

    private OsConnectivityReceiver connectivityReceiver = null;
    private ScreenReceiver screenReceiver = null;
    private ShutdownReceiver shutdownReceiver = null;
    private LocaleReceiver localeReceiver = null;
    private UserIntentReceiver userReceiver = null;

    private WifiStateChangeReceiver wifiStateReceiver = null;
    private WifiNetworkChangeReceiver supplicantReceiver = null;
    private ScanResultReceiver scanReceiver = null;
    private SupplicantStateReceiver networkReceiver = null;
    private RssiChangeReceiver rssiReceiver = null;
    private RssiChangeReceiver p2pReceiver = null;
    private BatteryReceiver batteryReceiver = null;


    private LocationProviderReceiver providerReceiver = null;

    /**
     * Static caches shared by every caller, filled on first use.
     */
    private static LocationManager locationManager = null;
    private static WifiManager wifiManager = null;

    /**
     * Becomes true only when registerWifiIntents gets through every registration, and false only
     * when every unregistration returns without throwing.
     */
    private boolean wifiIntentsRegistered = false;

    private OsPluginInitializer(Context context)
    {
        appContext = context;
        receiverRegistry = WifiIntentHelper.getInstance();
        intentRegistrar = IntentRegistrar.getInstance();
        // The client is registered with monoUpdate true and forceUpdate false, before any receiver
        // or location subscription exists.
        LocationClient.getInstance(appContext).register(true, false);

        connectivityReceiver = new OsConnectivityReceiver();
        screenReceiver = new ScreenReceiver();
        userReceiver = new UserIntentReceiver();
        localeReceiver = new LocaleReceiver();
        shutdownReceiver = new ShutdownReceiver();
        locationListener = new LocationRequestListener(context);
        batteryReceiver = new BatteryReceiver(false);
        providerReceiver = new LocationProviderReceiver();


        // Connectivity first, then the other system receivers, then the location request
        // subscription.
        registerConnectivityReceiver();
        registerSystemReceivers();
        subscribeLocationRequests(context);
    }

    private void subscribeLocationRequests(Context context)
    {
        if (locationListener == null)
        {
            locationListener = new LocationRequestListener(context);
        }
        EventBus.getInstance().subscribe(OMLocationRequestEvent.class, locationListener);
    }

    private void registerConnectivityReceiver(){
        // The constructor already created it, so this only recreates it when the field is null.
        if(connectivityReceiver == null)
            connectivityReceiver = new OsConnectivityReceiver();
        
        intentRegistrar.registerConnectivityReceiver(appContext, connectivityReceiver);
    }

    /**
     * All of the constructor's registrations run inside the first call that creates the instance.
     */
    public static OsPluginInitializer getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new OsPluginInitializer(context);
        }
        return instance;
    }

    /*
     * register for screen, user, locale, shutdown, battery and location provider intents
     */
    private void registerSystemReceivers()
    {
        intentRegistrar.registerScreenReceiver(appContext, screenReceiver);
        intentRegistrar.registerUserReceiver(appContext, userReceiver);
        intentRegistrar.registerLocaleReceiver(appContext, localeReceiver);
        intentRegistrar.registerShutdownReceiver(appContext, shutdownReceiver);

        intentRegistrar.registerBatteryReceiver(appContext, batteryReceiver);
        intentRegistrar.registerLocationProviderReceiver(appContext, providerReceiver);
    }

    void registerWifiSupplicantReceiver()
    {
        // Each Wi-Fi register method creates its receiver on first use and reuses that object
        // afterwards, so repeated calls hand WifiIntentHelper the same receiver.
        if(supplicantReceiver == null)
            supplicantReceiver = new WifiNetworkChangeReceiver();

        receiverRegistry.register(appContext, supplicantReceiver);
    }

    public boolean areWifiIntentsRegistered()
    {
        return wifiIntentsRegistered;
    }

    void registerWifiRssiReceiver()
    {
        if(rssiReceiver == null)
            rssiReceiver = new RssiChangeReceiver();

        receiverRegistry.register(appContext, rssiReceiver);
    }

    void registerWifiNetworkReceiver ()
    {
        if(networkReceiver == null)
            networkReceiver = new SupplicantStateReceiver();

        receiverRegistry.register(appContext, networkReceiver);
    }

    void registerWifiScanReceiver()
    {
        if(scanReceiver == null)
            scanReceiver = new ScanResultReceiver();

        receiverRegistry.register(appContext, scanReceiver);
    }

    void registerWifiStateReceiver()
    {
        if(wifiStateReceiver == null)
            wifiStateReceiver = new WifiStateChangeReceiver();

        receiverRegistry.register(appContext, wifiStateReceiver);
    }

    public LocationManager getLocationManagerInstance()
    {
        // A null service is logged but not cached, so the next call asks the system again.
        if (locationManager == null )
        {
            locationManager = (LocationManager)  appContext.getSystemService(Context.LOCATION_SERVICE);
            if(locationManager == null){
                AppLogger.e(tag, "LocationManager service doesnt exist");
            }
        }
        return locationManager;
    }

    public WifiManager getWifiManagerInstance()
    {
        if (wifiManager == null )
        {
            wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            if(wifiManager == null)
                AppLogger.e(tag, "wifi service doesnt exist");
        }
        return wifiManager;
    }

    /**
     * register for all Wi-Fi events
     */
    public void registerWifiIntents(){
        AppLogger.i(tag, "registering for wifi events");
        // An exception stops the remaining registrations, leaves the earlier ones in place and
        // leaves the flag unchanged.
        try
        {
            registerWifiStateReceiver();
            registerWifiScanReceiver();

            registerWifiSupplicantReceiver();
            registerWifiP2pReceiver();
            registerWifiRssiReceiver();
            registerWifiNetworkReceiver();
            // Reached only when all six registrations returned without throwing.
            wifiIntentsRegistered = true;
        }
        catch (Exception e)
        {
            AppLogger.e(tag, "Exception:", e.getMessage());
        }
    }

    public void unregisterWifiIntents()
    {
        AppLogger.i(tag, "unregistering from wifi events");
        // An exception from any unregistration skips the rest and leaves the flag unchanged.
        try
        {
            // A receiver the platform does not have registered makes the platform call throw,
            // which ends in the catch below.
            IntentHelper.unregisterReceiver(appContext, supplicantReceiver);
            IntentHelper.unregisterReceiver(appContext, rssiReceiver);
            IntentHelper.unregisterReceiver(appContext, networkReceiver);
            IntentHelper.unregisterReceiver(appContext, wifiStateReceiver);
            IntentHelper.unregisterReceiver(appContext, p2pReceiver);
            wifiIntentsRegistered = false;
        }
        catch (Exception e)
        {
            AppLogger.e(tag,"Exception:", e.getMessage());
        }
    }

    ConnectivityManager getConnectivityManager(Context context){
        // Cached statically from whichever context first calls this; contexts passed later are
        // ignored.
        if(connectivityManager == null)
            connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

        return connectivityManager;
    }

    void registerWifiP2pReceiver()
    {
        // A separate RssiChangeReceiver object from rssiReceiver, registered on its own.
        if(p2pReceiver == null)
            p2pReceiver = new RssiChangeReceiver();

        receiverRegistry.register(appContext, p2pReceiver);
    }

}
