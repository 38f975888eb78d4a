/*
 * Forwards Wi-Fi enabled/disabled state broadcasts as OMWiFiStateChangeEvent objects that hold the
 * raw current and previous WifiManager state integers. onReceive filters on the action, and
 * handleWifiStateChange reads the two extras.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import app.util.Logger2;

import com.sollevel.events.wifi.OMWiFiStateChangeEvent;

/**
 * Receives the wifi state change intents
 * 
 * Broadcast intent action indicating that Wi-Fi has been enabled, disabled, enabling, disabling, or unknown. 
 */
public class WifiStateChangeReceiver extends OsEventReceiver
{	
	private void handleWifiStateChange(Context context, Intent intent)
	{
		OsPluginInitializer pluginInit = OsPluginInitializer.getInstance(context);
		
		// No event is sent when OsPluginInitializer.getInstance returns null.
		if (intent != null && pluginInit != null)
		{	
			// A missing extra yields WIFI_STATE_UNKNOWN, so a broadcast without extras reports
			// unknown for both states.
			int currentState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			int previousState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
	
			Logger2.i("OM.OSWifiStateChangeReceiver", "Current State:", currentState, "Previous state:", previousState);

			OMWiFiStateChangeEvent event = new OMWiFiStateChangeEvent(currentState, previousState);
			broadcastEvent(event);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		super.onReceive(context, intent);
		if (intent != null)
		{
			String action = intent.getAction();
			if (action != null)
			{
				if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
				{
					handleWifiStateChange(context, intent);
				}
			}
		}
	}
}
