/*
 * Converts Wi-Fi network-state-changed broadcasts into OMWiFiNetworkChangedEvent objects, built
 * from the intent's NetworkInfo and mapped through OsUtil into a NetworkStatus and a LinkState.
 * onReceive picks the path by SDK level. From API 28 the BSSID and WifiInfo come from
 * WifiManager.getConnectionInfo. Below 28 the BSSID comes from the intent's "bssid" extra, and the
 * NetworkInfo itself is attached to the event.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.core.util.AndroidUtils;
import app.util.Logger2;
import app.connectivity.model.LinkState;
import app.connectivity.model.NetworkStatus;

import com.sollevel.events.wifi.OMWiFiNetworkChangedEvent;

public class WifiNetworkChangeReceiver extends OsEventReceiver
{
    private static String logTag = "OM.OSWifiNetworkChangeReceiver";
	
	/**
	 * On the API 28+ path the event carries the WifiInfo, and bssid stays an empty string when no
	 * connection info is available.
	 */
	private void handleNetworkState(Intent intent, WifiInfo connInfo)
	{
	    if (intent != null)
		{
	        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
	        String bssid = "";
		    if(connInfo != null)
		    {
                bssid = connInfo.getBSSID();
                Logger2.i(logTag, "onNetworkStateChange: ", connInfo.toString(), "BSSID: ", bssid);
		    }
	        NetworkStatus networkState = OsUtil.toNetworkStatus(networkInfo.getState());
            LinkState lState = OsUtil.toLinkState(networkInfo.getDetailedState());
	        OMWiFiNetworkChangedEvent event = new OMWiFiNetworkChangedEvent(bssid, networkState, lState, connInfo);
	        broadcastEvent(event);
		}
	}
	
    /**
     * On the pre-28 path the event carries the NetworkInfo, and bssid is whatever the "bssid"
     * string extra holds, or null if it is absent.
     */
    private void handleNetworkState(Intent intent)
    {
        if (intent != null)
        {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            String bssid = intent.getStringExtra("bssid");
            Logger2.i(logTag, "onNetworkStateChange: ", networkInfo.toString(), "BSSID: ", bssid);
            NetworkStatus networkState = OsUtil.toNetworkStatus(networkInfo.getState());
            LinkState lState = OsUtil.toLinkState(networkInfo.getDetailedState());
            OMWiFiNetworkChangedEvent event = new OMWiFiNetworkChangedEvent(bssid, networkState, lState, networkInfo);
            broadcastEvent(event);
        }
    }

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		super.onReceive(context, intent);
		if (intent != null && intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
		{
		    if(AndroidUtils.getAndroidSdkVersion() >= 28)
		    {
	            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	            WifiInfo connInfo = null;
	            // If the Wi-Fi service is unavailable, no event is broadcast for this intent.
	            if (wifiManager != null)
	            {
	                connInfo = wifiManager.getConnectionInfo();
	                handleNetworkState(intent, connInfo);
	            }
		    }
		    else
		    {
		        handleNetworkState(intent);    
		    }
		    
		}
	}
}
