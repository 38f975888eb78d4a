/*
 * Converts supplicant-state-changed broadcasts into OMWiFiSupplicantStateEvent objects. onReceive
 * filters by action, and handleSupplicantStateChange reads the new-state and error extras, maps
 * the state through OsUtil.toSupplicantState and hands the event to broadcastEvent.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

import app.util.Logger2;
import app.connectivity.model.SupplicantStatus;

import com.sollevel.events.wifi.OMWiFiSupplicantStateEvent;

/**
 * Receives supplicant state change intents 
 * 
 */
class SupplicantStateReceiver extends OsEventReceiver
{
	private void handleSupplicantStateChange(Intent intent)
	{
		if (intent != null)
		{
			SupplicantState supState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

			// Without a new-state extra no event is sent, even when an error code is present.
			if (supState != null)
			{
				Logger2.i("OM.OSEventReceiver", "onSupplicantStateChange: ", supState.toString());

				// Yields -1 when the broadcast carries no supplicant error extra.
				int errCode = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
				SupplicantStatus supplicantState = OsUtil.toSupplicantState(supState);
				OMWiFiSupplicantStateEvent event = new OMWiFiSupplicantStateEvent(errCode, supplicantState);
				broadcastEvent(event);
			}	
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
				if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION))
				{
					handleSupplicantStateChange(intent);
				}
			}
		}
	}
}
