package com.sollevel.aca;

import android.content.Context;

import app.connectivity.profile.AppSettings;
import app.connectivity.profile.CredentialStore;
import app.util.Logger2;

/**
 * Keeps the device's ACA registration status (AppSettings device status) in step with the stored
 * credentials: the device counts as registered (1) once the ACA secret of its account is stored.
 */
public class AcaManager {
    private static final String TAG = "OM.AcaManager";
    private static AcaManager instance;
    private final Context context;

    private AcaManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AcaManager getInstance(Context context) {
        if (instance == null)
            instance = new AcaManager(context);
        return instance;
    }

    /** Sets the device status from the credentials now stored: 1 with an ACA secret, else 0. */
    public void doRegistrationCheck() {
        boolean registered = CredentialStore.getInstance(context).canDoDynamicPasswordAuth();
        AppSettings.getInstance(context).setDeviceStatus(registered ? 1 : 0);
        Logger2.i(TAG, "ACA registration check: registered=", registered);
    }
}
