package com.sollevel.conn.util;

import android.content.Context;

import com.sollevel.osplugin.OsPluginInitializer;

/**
 * Registers the Wi-Fi broadcast receivers (Wi-Fi state, scan results, supplicant, RSSI, network
 * state) that feed the Wi-Fi layer, for as long as the engine is not suspended.
 */
public class BroadcastRegistration {
    private final OsPluginInitializer osPlugin;

    public BroadcastRegistration(Context context) {
        osPlugin = OsPluginInitializer.getInstance(context.getApplicationContext());
        osPlugin.registerWifiIntents();
    }

    public void unregisterReceiver() {
        osPlugin.unregisterWifiIntents();
    }
}
