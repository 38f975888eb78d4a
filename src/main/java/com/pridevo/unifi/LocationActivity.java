/*
 * Base screen that connects to Play services location, asks for fine or coarse location
 * permission, and passes fixes to subclasses through onLocationAcquired. onCreate builds the
 * client and a high-accuracy request. onStart connects the client when Play services are
 * available, onConnected checks permission and starts updates, and onPause and onStop remove
 * updates and disconnect. The last known fix is delivered with cached set to true, and each later
 * fix arrives through onLocationChanged with cached set to false. Permission results (request 5)
 * and the Play services result (request 9000) both set a flag that changes what onResume does.
 */
package com.pridevo.unifi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import com.pridevo.unifi.utils.PermissionChecker;
import com.pridevo.unifi.utils.PlayServicesUtils;

import java.lang.ref.WeakReference;

public abstract class LocationActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    protected GoogleApiClient apiClient;
    /**
     * Holds the newest fix; only while it is null does startLocationUpdates also read the last
     * known location.
     */
    protected Location lastLocation;
    /**
     * The same WeakLocationListener instance is passed to both request and remove, so removal
     * matches the registration.
     */
    protected com.google.android.gms.location.LocationListener locationListener;
    protected LocationRequest locationRequest;
    /**
     * Set once a permission or activity result comes back and never cleared here, so later resumes
     * skip the Play services check and the permission request.
     */
    private boolean permissionFlowHandled = false;

    // Forwards location updates without keeping the listener alive.
    private static class WeakLocationListener implements com.google.android.gms.location.LocationListener {
        private WeakReference<LocationListener> listenerRef;

        WeakLocationListener(LocationListener locationListener) {
            this.listenerRef = new WeakReference(locationListener);
        }

        public void onLocationChanged(Location location) {
            // The referent can be cleared once the activity is collected, and later updates are
            // then dropped.
            if (this.listenerRef.get() != null) {
                this.listenerRef.get().onLocationChanged(location);
            }
        }
    }

    private void startLocationUpdates() {
        // Registers for updates first, then seeds lastLocation from the cached fix only if no fix
        // is held yet, so a resume after a fix does not replay it as cached.
        LocationServices.FusedLocationApi.requestLocationUpdates(this.apiClient, this.locationRequest, this.locationListener);
        if (this.lastLocation == null) {
            this.lastLocation = LocationServices.FusedLocationApi.getLastLocation(this.apiClient);
            if (this.lastLocation != null) {
                onLocationAcquired(this.lastLocation, true);
            }
        }
    }

    protected void checkPermissionAndStartLocationUpdates() {
        // Either permission is enough; if neither is held, the request uses code 5 and
        // onRequestPermissionsResult continues the flow.
        if (PermissionChecker.hasAnyPermission(this, "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")) {
            startLocationUpdates();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 5);
        }
    }

    public Location getCurrentLocation() {
        return this.lastLocation;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Set for any request code, not only 9000.
        this.permissionFlowHandled = true;
        // Reconnects only for request 9000 with RESULT_OK; any other result leaves the client
        // disconnected.
        if (requestCode == 9000 && resultCode == Activity.RESULT_OK) {
            this.apiClient.connect();
        }
    }

    /**
     * Runs after connect() from onStart or onActivityResult, so updates start only on a connected
     * client.
     */
    public void onConnected(Bundle bundle) {
        Log.i("LocationActivity", "Location service connected");
        checkPermissionAndStartLocationUpdates();
    }

    /**
     * Failures are ignored here; the client stays disconnected until the next onStart or a 9000
     * result.
     */
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    public void onConnectionSuspended(int i) {
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.apiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).build();
        this.locationRequest = new LocationRequest();
        // Values are milliseconds: updates about every 60 s, but no more than one every 10 s when
        // fixes are available sooner.
        this.locationRequest.setInterval(60000);
        this.locationRequest.setFastestInterval(10000);
        this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The weak wrapper means the location service's hold on the listener does not keep this
        // activity reachable.
        this.locationListener = new WeakLocationListener(this);
    }

    protected void onDestroy() {
        this.apiClient = null;
        this.lastLocation = null;
        this.locationRequest = null;
        super.onDestroy();
    }

    /**
     * Does nothing here; subclasses override it. cached is true for the last known fix and false
     * for live updates.
     */
    public void onLocationAcquired(Location location, boolean cached) {
    }

    public void onLocationChanged(Location location) {
        Log.i("LocationActivity", "Current location changed: " + location);
        this.lastLocation = location;
        onLocationAcquired(location, false);
    }

    protected void onPause() {
        super.onPause();
        // Updates stop on every pause; onResume starts them again.
        stopLocationUpdates();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        this.permissionFlowHandled = true;
        if (requestCode == 5) {
            // Either fine or coarse is enough, and the break starts updates only once.
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    startLocationUpdates();
                    break;
                }
            }
        }
    }

    public void onResume() {
        super.onResume();
        // Before any result has come back, each resume rechecks Play services and may prompt for
        // permission. After a result, updates restart only when connected and permission is held,
        // so a denial does not prompt again on every resume.
        if (!this.permissionFlowHandled) {
            PlayServicesUtils.checkPlayServices(this);
            if (this.apiClient.isConnected()) {
                checkPermissionAndStartLocationUpdates();
            }
        } else if (this.apiClient.isConnected() && PermissionChecker.hasAnyPermission(this, "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")) {
            startLocationUpdates();
        }
    }

    protected void onStart() {
        super.onStart();
        // Callbacks are registered and connect() is called only when the Play services check
        // passes; otherwise no connection or updates happen.
        if (PlayServicesUtils.checkPlayServices(this)) {
            this.apiClient.registerConnectionCallbacks(this);
            this.apiClient.registerConnectionFailedListener(this);
            this.apiClient.connect();
        }
    }

    protected void onStop() {
        this.apiClient.unregisterConnectionCallbacks(this);
        this.apiClient.unregisterConnectionFailedListener(this);
        this.apiClient.disconnect();
        super.onStop();
    }

    protected void stopLocationUpdates() {
        // removeLocationUpdates is called only on a connected client, since a pause can come
        // before the connection completes.
        if (this.apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(this.apiClient, this.locationListener);
        }
    }
}
