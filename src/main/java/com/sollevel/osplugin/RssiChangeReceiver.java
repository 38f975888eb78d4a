/*
 * Turns each RSSI-changed broadcast into an OMWiFiRssiEvent that carries the new signal strength
 * and passes it to broadcastEvent. Other actions and null intents produce no event.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import app.util.Logger2;

import com.sollevel.events.wifi.OMWiFiRssiEvent;

/**
 * Receives the RSSI changed intent
 */
class RssiChangeReceiver extends OsEventReceiver
{
	private void handleRssiChange(Intent intent)
	{
		if (intent != null)
		{
			// Falls back to -65 when the intent has no new-RSSI extra.
			int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -65);
			Logger2.d("OM.OSEventReceiver", "onRssiChange: " + rssi);
			OMWiFiRssiEvent event = new OMWiFiRssiEvent(rssi);
			broadcastEvent(event);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		super.onReceive(context, intent);
		if (intent != null && intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION))
			handleRssiChange(intent);
	}
}
