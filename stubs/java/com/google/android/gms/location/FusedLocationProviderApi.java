// Stand-in for Google Play services (com.google.android.gms:play-services-base/-location), which
// needs Google Play services on the device: same package, names and signatures as the parts this
// app uses. Location comes from Android's own LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/** Fixes from the device's GPS (high accuracy only) and network providers. */
public final class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();

    FusedLocationProviderApi() {
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        Location best = null;
        try {
            for (String provider : manager(client).getProviders(true)) {
                Location l = manager(client).getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener forward = new android.location.LocationListener() {
            private long last = Long.MIN_VALUE;

            @Override
            public void onLocationChanged(Location location) {
                // Fixes closer together than the fastest interval are dropped.
                if (last != Long.MIN_VALUE && location.getTime() - last < request.fastestInterval) return;
                last = location.getTime();
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        LocationManager lm = manager(client);
        try {
            for (String provider : lm.getProviders(true)) {
                // Only the network provider is listened to, plus GPS for PRIORITY_HIGH_ACCURACY,
                // and only among providers enabled at request time. Unlike the fused provider of
                // Play services, this stub does not tell the other priorities apart and does not
                // pick up providers enabled later.
                boolean wanted = LocationManager.NETWORK_PROVIDER.equals(provider)
                        || (LocationManager.GPS_PROVIDER.equals(provider) && request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY);
                if (wanted) lm.requestLocationUpdates(provider, request.interval, 0f, forward, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            return;
        }
        registered.put(listener, forward);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = registered.remove(listener);
        if (forward != null) manager(client).removeUpdates(forward);
    }
}
