/*
 * Registers each of six Wi-Fi receiver types for its one matching WifiManager broadcast action,
 * with one overload per receiver class. A single lazily built instance owns a background
 * HandlerThread started in its constructor. Every registration passes the Handler bound to that
 * thread's looper along with the filter. Each overload first asks isRegistered and returns early
 * with a log line when it reports the receiver as registered, so that receiver is not registered
 * again.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import app.util.Logger2;

/**
 * Helper class to register Wifi broadcasts.
 * 
 *
 */
class WifiIntentHelper extends IntentHelper
{
	private static WifiIntentHelper instance;
	private static String logTag = "OM.WifiIntentHelper";
    private HandlerThread handlerThread = null;
    private Handler handler = null;

    private WifiIntentHelper()
    {
        startHandlerThread();
    }

    /**
     * getLooper is called only after start, because the looper exists only once the thread runs;
     * the call blocks until it is ready.
     */
    private void startHandlerThread()
    {
        handlerThread = new HandlerThread("OM.Wifi_BroadcastReceiver");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        handler = new Handler(looper);
    }

    /**
     * The first call creates the instance, and with it the handler thread. Later calls return the
     * same object and start no further thread.
     */
    public static WifiIntentHelper getInstance()
    {
        if (instance == null)
        {
            instance = new WifiIntentHelper();
        }
        return instance;
    }
	
	/**
	 * Registers the wifi state change receiver
	 * @param context
	 * @param intentCallback
	 */
	void register(Context context, WifiStateChangeReceiver intentCallback)
	{
		// The same shape repeats in every overload below; only the filter action and the log text
		// differ.
		if (isRegistered(intentCallback))
		{
			Logger2.d(logTag, "wifi state change intent already registered");
			return;
		}
		else
		{
		    // The filter matches only WIFI_STATE_CHANGED_ACTION, which is the action
		    // WifiStateChangeReceiver checks in onReceive.
		    IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
		    registerReceiver(context, intentCallback, filter, handler);
		}
	}
	
	/**
	 * Registers the network state change receiver
	 * @param context
	 * @param intentCallback
	 */
	void register(Context context, WifiNetworkChangeReceiver intentCallback)
	{
	    if (isRegistered(intentCallback))
		{
			Logger2.d(logTag, "network change intent already registered");
			return;
		}
		else
		{
	        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
	        registerReceiver(context, intentCallback, filter, handler);
		}
	}
	
	/**
	 * Registers the scan result receiver
	 * @param context
	 * @param intentCallback
	 */
	void register(Context context, ScanResultReceiver intentCallback)
	{
	    if (isRegistered(intentCallback))
	    {
			Logger2.i(logTag, "scan result intent already registered");
			return;
	    }
	    else
	    {
            // Scan results arrive through this filter, and ScanResultReceiver still checks
            // location permission before reading them.
            IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            registerReceiver(context, intentCallback, filter, handler);
	    }
	}
	
	/**
	 * Registers the supplicant state change receiver
	 * @param context
	 * @param intentCallback
	 */
	void register(Context context, SupplicantStateReceiver intentCallback)
	{
	    if (isRegistered(intentCallback))
	    {
			Logger2.d(logTag, "supplicant state intent already registered");
			return;
	    }
	    else
	    {
            IntentFilter filter = new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            registerReceiver(context, intentCallback, filter, handler);
	    }
	}
	
	/**
	 * Registers the supplicant connection receiver
	 * @param context
	 * @param intentCallback
	 */
	void register(Context context, SupplicantConnectionReceiver intentCallback)
	{
	    if (isRegistered(intentCallback))
	    {
			Logger2.d(logTag, "supplicant connection intent already registered");
			return;
	    }
	    else
	    {
            IntentFilter filter = new IntentFilter(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            registerReceiver(context, intentCallback, filter, handler);
	    }
	}
	
	/**
	 * Registers the RSSI change receiver
	 * @param context
	 * @param intentCallback
	 */
	void register(Context context, RssiChangeReceiver intentCallback)
	{
	    if (isRegistered(intentCallback))
	    {
			Logger2.d(logTag, "RSSI intent already registered");
			return;
	    }
	    else
	    {
            // RSSI_CHANGED_ACTION matches the check in RssiChangeReceiver.onReceive, so each
            // delivered intent reaches handleRssiChange.
            IntentFilter filter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
            registerReceiver(context, intentCallback, filter, handler);
	    }
	}
}
