package com.sollevel.demeter;

import android.content.Context;

import app.core.util.AndroidUtils;
import app.util.Logger2;

import com.sollevel.demeter.records.DeviceRecord;

/** Owner of the Demeter usage records of this device (so far: the device record). */
public class UsageManager {
    private static final String TAG = "OM.UsageManager";
    private static UsageManager instance;
    private final Context context;
    private DeviceRecord deviceRecord;
    private NetworkTrafficCounter sessionUsage;

    private UsageManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UsageManager getInstance(Context context) {
        if (instance == null)
            instance = new UsageManager(context);
        return instance;
    }

    /** Builds the device record; rebuild: build it again even when it exists. */
    public synchronized void initialize(boolean rebuild) {
        if (deviceRecord == null || rebuild) {
            deviceRecord = new DeviceRecord(AndroidUtils.getSecuredDeviceId(context));
            Logger2.i(TAG, "device record ", deviceRecord.getJSONObject());
        }
    }

    public synchronized DeviceRecord getDeviceRecord() {
        initialize(false);
        return deviceRecord;
    }

    /** The Wi-Fi/cell traffic counter of the current session (created on first use). */
    public synchronized SessionUsage getSessionUsageInstance() {
        if (sessionUsage == null)
            sessionUsage = new NetworkTrafficCounter(context);
        return sessionUsage;
    }
}
