/*
 * Static logger for network characterization messages. Each message's id is the
 * NETWORK_CHARACTERIZATION type's string followed by a counter, rebuilt on every call.
 * incrementCounter loads the counter persisted in AppSettings, adds one and saves it back, using
 * the context set by createInstance.
 */
package com.sollevel.jsonlog.network;

import android.content.Context;

import app.connectivity.profile.AppSettings;
import app.connectivity.util.AppLogger;

import com.sollevel.jsonlog.LogType;

public class NetworkLog {

    private static Context appContext;

    /**
     * Stays 0 until incrementCounter runs, so earlier messages use the type's string followed by
     * 0; afterwards it holds the last saved value.
     */
    private static int counter = 0;

    private static void log(int type, String tag, Object... messages)
    {
        AppLogger.log(type, tag, LogType.NETWORK_CHARACTERIZATION.toString() + counter, AppLogger.getConcatenatedString(messages));
    }

    public static void createInstance(Context aContext)
    {
        appContext = aContext;
    }

    public static void d(String tag, Object... message)
    {
        log(3, tag, AppLogger.getConcatenatedString(message));
    }

    public static void e(String tag, Object... message)
    {
        log(6, tag, AppLogger.getConcatenatedString(message));
    }

    public static void i(String tag, Object... message)
    {
        log(4, tag, AppLogger.getConcatenatedString(message));
    }

    public synchronized static void incrementCounter()
    {
        counter = AppSettings.getInstance(appContext).getNetworkLogCounter();
        counter = counter + 1;
        AppSettings.getInstance(appContext).addNetworkLogCounter(counter);
    }

    public static void v(String tag, Object... message)
    {
        log(2, tag, AppLogger.getConcatenatedString(message));
    }
}
