package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import app.core.util.AndroidUtils;
import app.util.Logger2;
import app.connectivity.model.LinkState;
import app.connectivity.model.NetworkStatus;
import app.connectivity.bus.EventBus;
import app.permission.PermissionChecker;

import com.sollevel.events.wifi.OMWiFiNetworkChangedEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;
import com.sollevel.osplugin.location.ProviderChecker;

import java.util.List;

/**
 * Receives wifi scan all results 
 */
class ScanResultReceiver extends OsEventReceiver
{
	/**
	 * Scan results are pulled from the shared WifiManager, not from the intent. A null list is
	 * only logged, and no event is sent.
	 */
	private void handleScanResults(Context context)
	{
		OMWiFiScanResultEvent event = null;
		OsPluginInitializer pluginInit = OsPluginInitializer.getInstance(context);

		List<ScanResult> scanList = pluginInit.getWifiManagerInstance().getScanResults();
		if (scanList != null)
		{
			// Basically, the fix here is to unregister wifi receivers in the case there are no wifi scan results and location services are turned off
			if (AndroidUtils.isFaultyMarshmallowReleaseVersion())
			{
				boolean isRegistered = pluginInit.areWifiIntentsRegistered();

				// if there are no wifi scan results AND location services are turned off, unregister intents
				if (scanList.size() == 0 && !ProviderChecker.isAnyProviderEnabled(context) && isRegistered)
				{
					pluginInit.unregisterWifiIntents();

					// manually broadcast a disconnected network state change
					OMWiFiNetworkChangedEvent networkChangeEvent = new OMWiFiNetworkChangedEvent("00:00:00:00:00:00", NetworkStatus.DISCONNECTED, LinkState.LINK_DISCONNECTED, (NetworkInfo) null);
					// This disconnect goes straight to the main thread through EventBus, bypassing
					// broadcastEvent.
					EventBus.getInstance().broadcastOnMainThread(networkChangeEvent);
				}
				// if we DO have wifi scan results BUT the intents are not registered, register intents
				else if (scanList.size() != 0 && !isRegistered)
				{
					pluginInit.registerWifiIntents();
				}
			} 

			// This is still reached after the intents are unregistered above. In that case an
			// empty scan list is published after the disconnect.
			event = new OMWiFiScanResultEvent(scanList);
			broadcastEvent(event);
		}
		else
		{
			Logger2.e("OM.OSEventReceiver", "received null scan list");
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		super.onReceive(context, intent);
		if (intent != null && intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
		{
			Logger2.d("OM.OSEventReceiver", "sending scan result");
			// Without location permission, the intent is dropped and nothing is broadcast.
			if (PermissionChecker.getInstance(context).hasLocationPermission())
			{
				handleScanResults(context);
			}
		}
	}
}
