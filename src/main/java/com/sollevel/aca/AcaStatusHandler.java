package com.sollevel.aca;

import android.content.Context;

import app.connectivity.profile.AppSettings;
import app.util.Logger2;

/**
 * Applies the account status the ACA service sends with its result: "Suspended" suspends the
 * client (activation state 3, keeping the state it had, as AppServices.suspend does); "Active"
 * after a successful result ends such a suspension. Other statuses are only logged.
 */
public class AcaStatusHandler {
    private static final String TAG = "OM.AcaStatusHandler";
    private static final int SUSPENDED = 3;
    private static AcaStatusHandler instance;
    private final Context context;

    private AcaStatusHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AcaStatusHandler getInstance(Context context) {
        if (instance == null)
            instance = new AcaStatusHandler(context);
        return instance;
    }

    /** success: the status came with a successful result. */
    public void handleStatus(String status, boolean success) {
        Logger2.i(TAG, "aca account status ", status, " success=", success);
        AppSettings settings = AppSettings.getInstance(context);
        if ("Suspended".equalsIgnoreCase(status) && !settings.isSuspended()) {
            settings.setPreSuspensionState(settings.getAppActivatedState());
            settings.setActivatedState(SUSPENDED);
        } else if ("Active".equalsIgnoreCase(status) && success && settings.isSuspended()) {
            settings.setActivatedState(settings.getPreSuspensionState());
        }
    }
}
