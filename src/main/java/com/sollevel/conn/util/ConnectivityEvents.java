package com.sollevel.conn.util;

import android.content.Context;

import com.sollevel.osplugin.OsPluginInitializer;

/**
 * Starts the OS plug-in, whose connectivity receiver turns the system's connectivity changes into
 * OMConnectivityEvents (source OS) on the bus, next to its screen, locale, battery and location
 * receivers.
 */
public class ConnectivityEvents {
    private OsPluginInitializer osPlugin;

    public ConnectivityEvents(Context context) {
        osPlugin = OsPluginInitializer.getInstance(context.getApplicationContext());
    }

    /**
     * The plug-in is a process-wide singleton and keeps its receivers; this only lets go of it.
     */
    public void unregisterEvents() {
        osPlugin = null;
    }
}
