// Stand-in for Google Play services (com.google.android.gms:play-services-base/-location), which
// needs Google Play services on the device: same package, names and signatures as the parts this
// app uses. Location comes from Android's own LocationManager.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;

/** Services are available when the device has a LocationManager, which the stand-in runs on. */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return context.getSystemService(Context.LOCATION_SERVICE) instanceof LocationManager
                ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }

    /** Nothing the user installs mends a missing LocationManager. */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Location services unavailable (" + errorCode + ")").create();
    }
}
