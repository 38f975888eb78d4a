/*
 * Keeps one lazily created, process-wide LocationManager listener that republishes fixes on
 * EventBus as OMLocationEvent, with latitude and longitude as strings plus the fix time. The
 * setters only store request settings, which take effect when register next starts a request. That
 * call picks a provider from the priority, drops any earlier request and asks for a single or a
 * repeating update on the main looper. onLocationChanged throttles fixes by their own timestamps,
 * and after a single update it clears registered so the next register call starts anew.
 */
package com.sollevel.osplugin.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import app.connectivity.bus.EventBus;
import app.connectivity.model.LocationPriority;
import app.permission.PermissionChecker;
import app.util.Logger2;

import com.sollevel.events.OMLocationEvent;

/**
 * Gets the device position from Android's LocationManager and publishes each fix as
 * OMLocationEvent. One process-wide client; its request settings are changed by
 * LocationRequestListener.
 */
public class LocationClient implements LocationListener
{
    private static final String TAG = "OM.LocationClient";
    private static LocationClient instance;

    private final Context context;
    private final LocationManager locationManager;
    /**
     * The defaults allow 15 minutes (900000 ms) between repeating updates and at least 1 minute
     * (60000 ms) between delivered fixes.
     */
    private long interval = 15 * 60 * 1000L;
    private long fastestInterval = 60 * 1000L;
    private float smallestDisplacement = 0f;
    private LocationPriority priority = LocationPriority.PRIORITY_BALANCED_POWER_ACCURACY;
    private boolean registered = false;
    private boolean monoUpdate = false;
    /**
     * Time of the last delivered fix, where 0 means none since the last register.
     */
    private long lastFixTime = 0;

    private LocationClient(Context context)
    {
        // The instance lives for the process, so it keeps the application context rather than the
        // caller's.
        this.context = context.getApplicationContext();
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized LocationClient getInstance(Context context)
    {
        if (instance == null)
            instance = new LocationClient(context);
        return instance;
    }

    public void setInterval(long interval)
    {
        this.interval = interval;
    }

    /** Fixes closer together than this are dropped. */
    public void setFastestInterval(long fastestInterval)
    {
        this.fastestInterval = fastestInterval;
    }

    public void setSmallestDisplacement(float smallestDisplacement)
    {
        this.smallestDisplacement = smallestDisplacement;
    }

    public void setPriority(LocationPriority priority)
    {
        this.priority = priority;
    }

    /**
     * Starts location updates: one fix when monoUpdate, otherwise every interval. An active
     * request is kept unless forceUpdate. Without location permission or provider nothing starts.
     */
    @SuppressLint("MissingPermission")
    public synchronized void register(boolean monoUpdate, boolean forceUpdate)
    {
        if (registered && !forceUpdate)
            return;
        if (locationManager == null || !PermissionChecker.getInstance(context).hasLocationPermission())
        {
            Logger2.i(TAG, "no location permission or service");
            return;
        }
        String provider = providerFor(priority);
        if (provider == null)
        {
            Logger2.i(TAG, "no location provider enabled");
            return;
        }
        // Clears the previous request first, so a forced re-register replaces it instead of adding
        // a second one.
        locationManager.removeUpdates(this);
        this.monoUpdate = monoUpdate;
        // Reset so the first fix of the new request is never throttled.
        lastFixTime = 0;
        if (monoUpdate)
            locationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
        else
            locationManager.requestLocationUpdates(provider, interval, smallestDisplacement, this, Looper.getMainLooper());
        registered = true;
        Logger2.i(TAG, "location updates from ", provider, " mono=", monoUpdate);
    }

    /** Balanced power uses the network provider, falling back to GPS when it is off. */
    private String providerFor(LocationPriority priority)
    {
        // Only balanced priority tries the network provider. Any other priority goes straight to
        // GPS, and with GPS also off the result is null.
        if (priority == LocationPriority.PRIORITY_BALANCED_POWER_ACCURACY
                && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            return LocationManager.NETWORK_PROVIDER;
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            return LocationManager.GPS_PROVIDER;
        return null;
    }

    @Override
    public synchronized void onLocationChanged(Location location)
    {
        if (monoUpdate)
            registered = false;
        long now = location.getTime();
        // With fastestInterval 60000 and a fix at 1000000, a fix stamped 1030000 is dropped and
        // leaves lastFixTime unchanged, while one at 1060000 is delivered.
        if (lastFixTime != 0 && now - lastFixTime < fastestInterval)
            return;
        lastFixTime = now;
        EventBus.getInstance().broadcast(new OMLocationEvent(String.valueOf(location.getLatitude()),
                String.valueOf(location.getLongitude()), now));
    }
}
