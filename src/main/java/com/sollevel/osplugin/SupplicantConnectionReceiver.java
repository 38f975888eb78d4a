package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import app.util.Logger2;

/**
 * Receives the supplicant connection changes (the Wi-Fi daemon coming up or going away) and logs
 * them.
 */
class SupplicantConnectionReceiver extends OsEventReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		super.onReceive(context, intent);
		if (intent != null && WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(intent.getAction()))
		{
			boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
			Logger2.i("OM.OSEventReceiver", "supplicant connected: ", connected);
		}
	}
}
