/*
 * Turns connectivity broadcasts into app events. On each handled broadcast it reads the active
 * network from ConnectivityManager and maps it to a ConnectionState and type through OsUtil. It
 * then posts an opt-out event saying whether the link is mobile, followed by a connectivity event
 * marked as coming from the OS. Sticky broadcasts are processed once, through a flag shared by all
 * instances.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.connectivity.bus.EventBus;
import app.connectivity.model.ConnectionState;
import app.connectivity.util.AppLogger;
import com.sollevel.conn.util.AccessTypeUtil;
import com.sollevel.events.OMAppOptOutEvent;
import com.sollevel.events.OMConnectivityEvent;

class OsConnectivityReceiver extends OsEventReceiver {
	private static String tag = "OM.OSConnectionReceiver";

	private ConnectivityManager connectivityManager = null;
	/**
	 * Keeps the last seen type, so a later loss of network reports DISCONNECTED with the previous
	 * type (initially "unknown").
	 */
	private String networkType = "unknown";

    /**
     * Static, so every instance shares it, and it is reset whenever a new receiver is constructed.
     */
    private static boolean initialStickyHandled = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		if(intent!=null){
            String action = intent.getAction();
            if(action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
                // Live broadcasts are always handled; the first sticky one is handled once, and
                // any later sticky copy is only logged.
                if(!isInitialStickyBroadcast()) {
                    updateConnectivityState(context);
                }
                else if(!initialStickyHandled) {
                    initialStickyHandled = true;
                    updateConnectivityState(context);
                }
                else{
                    AppLogger.i(tag,"ignoring sticky connection intent");
                }
            }
        }
	}

	public  OsConnectivityReceiver(){
        initialStickyHandled = false;
	}

	private void updateConnectivityState(Context context)
	{
		if(context == null)
		{
			AppLogger.e(tag,"invalid context");
			return;
		}

		NetworkInfo info;
		ConnectivityManager manager;
		ConnectionState state;

		// This class never assigns connectivityManager, so the manager comes from
		// OsPluginInitializer, whose getInstance creates the initializer if none exists yet.
		manager = ((connectivityManager!=null)?connectivityManager:
				OsPluginInitializer.getInstance(context).getConnectivityManager(context));
		if(manager != null){
			info = manager.getActiveNetworkInfo();
			// With no active network only the connectivity event is sent; no opt-out event goes
			// out.
			if(info == null){
				AppLogger.i(tag, "no default network available");
				
				state = ConnectionState.DISCONNECTED;
				broadcastConnectivity(state,networkType);
			}
			else{
				AppLogger.i(tag, "NetworkInfo:", info);
				state = OsUtil.isNetworkConnected(info);

				networkType = OsUtil.getNetworkType(info.getType());
				// The opt-out event is sent before the connectivity event.
				setAppOptOut(state, networkType);
				broadcastConnectivity(state,networkType);
			}
		}
	}

    protected void setAppOptOut(ConnectionState connectionState, String networkType)
    {
        // True only for an ONLINE state (what OsUtil reports for mobile) on a type that is mobile and not Wi-Fi. Any other
        // combination broadcasts false.
        boolean onMobile = (connectionState == ConnectionState.ONLINE)
                            && !AccessTypeUtil.isWiFiType(networkType)
                            && AccessTypeUtil.isMobileType(networkType);
        OMAppOptOutEvent optEvent = new OMAppOptOutEvent(onMobile);
        // Posted with plain broadcast, while connectivity events go through the base class's
        // main-thread broadcast.
        EventBus.getInstance().broadcast(optEvent);

    }

	private void broadcastConnectivity(ConnectionState state, String type){
		OMConnectivityEvent event = new OMConnectivityEvent(state,type,OMConnectivityEvent.ConnectivitySource.OS);
		broadcastEvent(event);
	}
}
