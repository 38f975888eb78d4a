/*
 * Tracks one Wi-Fi connection attempt as a state machine and serves as the app's facade over
 * WifiHelper. Link events reported by WifiHelper arrive in onWifiLinkNotification and pass through
 * processLinkEvent, which may hold back a LinkDisconnectedEvent for two seconds. They are then
 * posted to the base StateMachine, which moves between states per the transition table and calls
 * onEvent. onEvent dispatches on the exact event class to handlers that forward most events to the
 * ConnectionListener. onResumeState and onSuspendState act only after initialize has created the
 * scanner, and several configuration-changing helper calls are serialized on this object.
 */
package app.wifi.connection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Build;

import app.connect.Credentials;
import app.core.util.AndroidUtils;
import app.util.StringUtils;
import app.wifi.connection.payload.WifiPayload;
import app.wifi.connection.state.AssociatingState;
import app.wifi.connection.state.CleanupState;
import app.wifi.connection.state.ConnectedState;
import app.wifi.connection.state.ConnectingState;
import app.wifi.connection.state.DisconnectingState;
import app.wifi.connection.state.FinalState;
import app.wifi.connection.state.IdleState;
import app.wifi.connection.state.ObtainingIpState;

import com.sollevel.conn.util.LazyRemovalList;
import com.sollevel.conn.wlan.events.LinkAssociationFailedEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticatingEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticationFailed;
import com.sollevel.conn.wlan.events.LinkConnectedEvent;
import com.sollevel.conn.wlan.events.LinkConnectingEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectDoneEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectedEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectingEvent;
import com.sollevel.conn.wlan.events.LinkIPFailedEvent;
import com.sollevel.conn.wlan.events.LinkInitiatedEvent;
import com.sollevel.conn.wlan.events.ObtainIPAddrEvent;
import com.sollevel.conn.wlan.events.WifiKeyInvalidEvent;
import com.sollevel.conn.wlan.events.WifiKeyRequiredEvent;
import com.sollevel.conn.wlan.events.WifiLinkEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.AnyState;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

import java.util.Iterator;
import java.util.List;

public class WifiStateMachine extends StateMachine implements WifiHelper.LinkListener {
	private static final String TAG = "OM.WifiStateMachine";
	/**
	 * Id under which a held-back LinkDisconnectedEvent is posted with a delay, so removeEvent can
	 * cancel it once a later link event decides its fate.
	 */
	private static final int LINK_DISCONNECTED_TIMER_ID = 90210;


    /**
     * Selects which WifiHelper lock acquireLock and releaseLock act on.
     */
    public static enum LockType {
        WIFI_FULLPOWER_LOCK,
        WIFI_SCAN_LOCK
    }

    /**
     * Receives each link event that an onEvent handler forwards through notifyListener;
     * LinkInitiatedEvent and LinkDisconnectDoneEvent are never forwarded, and repeats filtered by
     * the handlers are dropped.
     */
    public interface ConnectionListener {
        void onWifiNotification(WifiLinkEvent event);
    }

	private WifiHelper wifiHelper;
	private ConnectionListener listener;
	/**
	 * LinkDisconnectedEvent held back while associating or connecting; non-null means a delayed
	 * copy may still be queued under LINK_DISCONNECTED_TIMER_ID.
	 */
	private WifiLinkEvent pendingDisconnectEvent;
	/**
	 * Makes initialize run its setup only on the first call.
	 */
	private boolean initialized = false;
	/**
	 * Created in initialize and null before that, which makes onResumeState and onSuspendState do
	 * nothing.
	 */
	private WifiScanner scanner;

	public WifiStateMachine(Context context, ConnectionListener listener) {
		super(context, TAG, TAG);
		this.listener = listener;
		// The helper reports link changes back to this object through the LinkListener callback
		// onWifiLinkNotification.
		wifiHelper = new WifiHelper(context, this);
	}

	@Override
	public AbstractState getInitialState() {
		return initialState;
	}

	@Override
	public AbstractState getFinalState() {
		return finalState;
	}

	@Override
	public String getOwnerName() {
		return null;
	}

	@Override
	protected void createStates() {
		// Field names and instantiated classes differ in places: initiatedState holds an AnyState
		// and disconnectedState a CleanupState, and the transition table refers to them by field
		// name.
		initialState = new IdleState(this);
		initiatedState = new AnyState(this);
		associatingState = new AssociatingState(this);
		connectingState = new ConnectingState(this);
		obtainingIpState = new ObtainingIpState(this);
		connectedState = new ConnectedState(this);
		disconnectingState = new DisconnectingState(this);
		disconnectedState = new CleanupState(this);
		finalState = new FinalState(this);
	}

	@Override
	protected void initializeTransitionTable() {
		// Success path: idle, then associating on LinkInitiatedEvent, connecting on
		// LinkConnectingEvent, obtaining IP on ObtainIPAddrEvent and connected on
		// LinkConnectedEvent. A LinkConnectingEvent can also start from idle, skipping
		// association, or restart from connected.
		addTransition(LinkInitiatedEvent.class, initialState, associatingState);
		addTransition(LinkConnectingEvent.class, associatingState, connectingState);

		addTransition(LinkConnectingEvent.class, initialState, connectingState);
		addTransition(LinkConnectingEvent.class, connectedState, connectingState);

		addTransition(ObtainIPAddrEvent.class, connectingState, obtainingIpState);
		// LinkConnectedEvent is registered against the AnyState instance as well as
		// obtainingIpState, while LinkDisconnectedEvent is registered only against the AnyState
		// instance.
		addTransition(LinkConnectedEvent.class, initiatedState, connectedState);
		addTransition(LinkConnectedEvent.class, obtainingIpState, connectedState);
		// IP failure, association failure and an invalid key lead to the cleanup state, which
		// returns to idle only on LinkDisconnectDoneEvent.
		addTransition(LinkIPFailedEvent.class, obtainingIpState, disconnectedState);
		addTransition(LinkAssociationFailedEvent.class, associatingState, disconnectedState);
		addTransition(LinkAssociationFailedEvent.class, connectingState, disconnectedState);
		addTransition(LinkAssociationFailedEvent.class, obtainingIpState, disconnectedState);
		addTransition(WifiKeyInvalidEvent.class, associatingState, disconnectedState);

		addTransition(WifiKeyInvalidEvent.class, connectingState, disconnectedState);

        addTransition(LinkDisconnectingEvent.class, connectedState, disconnectingState);
        addTransition(LinkDisconnectingEvent.class, obtainingIpState, disconnectingState);
        addTransition(LinkDisconnectingEvent.class, connectingState, disconnectingState);
        
        // it's possible to skip LinkDisconnectingEvent.
        addTransition(LinkDisconnectedEvent.class, initiatedState, disconnectedState);
        
		addTransition(LinkDisconnectDoneEvent.class, disconnectedState, initialState);

		// Bounds how long the machine may remain in disconnectingState; the unit of 3 is defined
		// by the base StateMachine.
		setStateTimeout(disconnectingState, 3);
	}

	@SuppressLint("NewApi")
	public ConnectionInfo getConnectionInfo() {
		// Never returns null: without a WifiInfo it logs and returns a placeholder with empty
		// strings, network id -1, zero IP, speed and RSSI, and frequency -1.
		ConnectionInfo info = null;
		WifiInfo wi = wifiHelper.getConnectionInfo();
		if (wi != null) {
			int frequency = -1;
			// WifiInfo.getFrequency exists only from API 21; below that the frequency stays -1,
			// and the SuppressLint covers the guarded call.
			if (AndroidUtils.getAndroidSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
				frequency = wi.getFrequency();
			}
			info = new ConnectionInfo(wi.getSSID(), wi.getBSSID(),
					isHiddenNetwork(wi), wi.getIpAddress(), wi.getLinkSpeed(),
					wi.getMacAddress(), wi.getNetworkId(), wi.getRssi(),
					frequency);
		} else {
			ConnectionLog.error(TAG, "getConnectionInfo() is null!");
			info = new ConnectionInfo("", "", false, 0, 0, "", -1, 0, -1);
		}
		return info;
	}

	public String getIpAddress() {
		WifiInfo wi = wifiHelper.getConnectionInfo();
		// Stays "" when the helper has no WifiInfo; otherwise the integer address is formatted by
		// StringUtils.
		String ipaddr = "";
		if (wi != null) {
			ipaddr = StringUtils.ipAddressToString(wi.getIpAddress());
		} else {
			ConnectionLog.error(TAG, "ConnectionInfo is null!");
		}
		return ipaddr;
	}

	public String getWifiConfigurationSecurity(WifiConfiguration config) {
		// Synchronized on this, like delete, saveNetwork, disconnect and
		// removeNetworkConfigOrDisable, so these helper calls never overlap one another; connect
		// and disableNetwork take no lock.
		synchronized (this) {
			return wifiHelper.getConfigurationSecurity(config);
		}
	}

	public List<WifiConfiguration> getConfiguredAccessPts() {
		return wifiHelper.getConfiguredAccessPt();
	}

	public boolean isPskAvailable(WifiNetwork network) {
		return wifiHelper.isPskAvailable(network);
	}

	public boolean isIdle() {
		// True only in the IdleState, which is both the initial state and where
		// LinkDisconnectDoneEvent leads after cleanup.
		if (getCurrentState() == initialState)
			return true;
		else
			return false;

	}

	public int calculateSignalLevel(int rssi, int numLevels) {
		return wifiHelper.calculateSignalLevel(rssi, numLevels);
	}

	public boolean delete(WifiNetwork network, boolean force) {
		synchronized (this) {
			return wifiHelper.delete(network, force);
		}
	}

	public void delete(WifiConfiguration config, boolean force) {
		synchronized (this) {
			wifiHelper.delete(config, force);
		}
	}

	public boolean isAssociated() {
		return wifiHelper.isAssociated();
	}

	public boolean isConnectedOrConnecting() {
		return wifiHelper.isConnectedOrConnecting();
	}

	public boolean acquireLock(LockType lockType) {
		boolean result = false;
		// Each enum value maps to one helper lock; the result stays false for any value not
		// handled here.
		switch (lockType) {
		case WIFI_FULLPOWER_LOCK:
			result = wifiHelper.fullPowerLock.acquire();
			break;
		case WIFI_SCAN_LOCK:
			result = wifiHelper.scanLock.acquire();
			break;
		}
		return result;
	}

	public boolean releaseLock(LockType lockType) {
		boolean result = false;
		// Mirrors acquireLock, returning the helper lock's own release result.
		switch (lockType) {
		case WIFI_FULLPOWER_LOCK:
			result = wifiHelper.fullPowerLock.release();
			break;
		case WIFI_SCAN_LOCK:
			result = wifiHelper.scanLock.release();
			break;
		}
		return result;
	}

	public void initialize(Context context, boolean scanOn,
			boolean delayEventRegistration) {
		// Later calls are no-ops even with different arguments, so the context and scanOn of the
		// first call stay in effect.
		if (!initialized) {
			start();
			wifiHelper.initialize();
			scanner = new WifiScanner(context, scanOn);
			// With delayed registration, the scanner's events are first registered by
			// onResumeState.
			if (!delayEventRegistration) {
				scanner.registerEvent();
			}
			initialized = true;
		}
	}

	@Override
	public void onWifiLinkNotification(WifiLinkEvent event) {

	    // A disconnect reported while connecting or associating is posted with a 2000 ms delay
	    // instead of at once, so processLinkEvent can use the next event to release it early or
	    // drop it; every other case goes straight to processLinkEvent.
	    if ((getCurrentState() == connectingState || getCurrentState() == associatingState)
	            && event instanceof LinkDisconnectedEvent) {
	        pendingDisconnectEvent = event;
	        ConnectionLog.info(TAG, "Delaying " + event.getName());
	        super.postEvent(event, 2000L, LINK_DISCONNECTED_TIMER_ID);
	    } else {
	        processLinkEvent(event);
	    }
	}

	/**
	 * Resolving a held disconnect, traced: while connecting to network A a LinkDisconnectedEvent
	 * is held. If a LinkConnectingEvent for network B then arrives, the timer is cancelled, the
	 * held disconnect is posted at once and the new event after it. If an ObtainIPAddrEvent for A
	 * arrives instead, the timer is cancelled and the held disconnect is dropped. A further
	 * LinkDisconnectedEvent for the same network is ignored and leaves the timer running.
	 */
	private void processLinkEvent(WifiLinkEvent event) {
	    boolean processEvent = true;
        if (pendingDisconnectEvent != null) {
            if (isNetworkSwitch(event)) {
                if (event instanceof WifiKeyInvalidEvent) {
                    // Attach the current state's network to the event and broadcast it
                    // before the delayed disconnect
                    WifiPayload networkPayload = (WifiPayload) event.getPayload();
                    WifiNetwork network = getNetworkForState(getCurrentState());
                    networkPayload.setWifiNetwork(network);

                    ConnectionLog.info(TAG, "Got WifiKeyInvalidEvent. Broadcasting this first");
                    super.postEvent(event);
                    // Keeps the final postEvent from sending the key-invalid event a second time.
                    processEvent = false;
                }
                removeEvent(LINK_DISCONNECTED_TIMER_ID);
                ConnectionLog.info(TAG, "Broadcasting delayed LinkDisconnected because we received " + event.getName());
                super.postEvent(pendingDisconnectEvent);
            } else if (event instanceof LinkDisconnectedEvent) {
                ConnectionLog.info(TAG, "Ignoring second instance of LinkDisconnected");
                return;
            }
        }
        // Reached for every event not ignored above: whether or not the held disconnect was just
        // posted, the timer and pending event are cleared so it cannot fire later.
        removeEvent(LINK_DISCONNECTED_TIMER_ID);
        pendingDisconnectEvent = null;
        if (processEvent) {
            super.postEvent(event);
        }
	}

	/**
	 * Compares SSIDs with WifiNetwork.isSsidSame and returns false whenever the current state has
	 * no WifiPayload. The event's payload is cast to WifiPayload and its network dereferenced, so
	 * an event reaching here with a pending disconnect must carry a WifiPayload with a network.
	 */
	private boolean isNetworkSwitch(WifiLinkEvent event) {
        AbstractState currentState = getCurrentState();
        boolean switchNetwork = false;

        if (currentState != null && currentState.getPayload() != null && currentState.getPayload() instanceof WifiPayload) {
            WifiNetwork currentNetwork = getNetworkForState(currentState);
            WifiNetwork newNetwork = ((WifiPayload) event.getPayload()).getWifiNetwork();

            switchNetwork = !newNetwork.isSsidSame(currentNetwork);
            ConnectionLog.info(TAG, String.format("Current State :%s , Current Network : %s, Connecting network : %s, isNetworkSwitch : %s",
                    currentState.toString(), currentNetwork.toString(), newNetwork.toString(), switchNetwork));
        }
        return switchNetwork;
    }

    /**
     * This method should be called only after ensuring {@code currentState} has
     * WifiPayload as state payload.
     *
     * @return {@link WifiNetwork} from the state payload.
     */
    private WifiNetwork getNetworkForState(AbstractState currentState) {
        WifiPayload payload = (WifiPayload) currentState.getPayload();
        return payload.getWifiNetwork();
    }

	/**
	 * Re-registers scanner events and restarts periodic scans; onSuspendState undoes both.
	 */
	public void onResumeState() {
		if (scanner != null) {
			scanner.registerEvent();
			scanner.startPeriodicWifiScan();
        }
	}

	public void onSuspendState() {
		if (scanner != null) {
			scanner.unregisterEvent();
			scanner.removeFutureWifiScans();
        }
	}

	public boolean saveNetwork(WifiNetwork network, Credentials credentials) {
		synchronized (this) {
			return wifiHelper.saveConfiguration(network, credentials);
		}
	}

	/**
	 * A failed helper disconnect is only logged; the caller gets no result.
	 */
	public void disconnect() {
		synchronized (this) {
			boolean result = wifiHelper.disconnect();
			if (!result) {
                ConnectionLog.error(TAG, "disconnect returns: ", result);
            }
		}
	}

	/**
	 * Only starts the association through the helper; progress arrives later as link events
	 * through onWifiLinkNotification.
	 */
	public void connect(WifiNetwork network, Credentials credentials) {
		ConnectionLog.info(TAG, "associating to access point: ", network.ssid);
		wifiHelper.connect(network, credentials);
		ConnectionLog.info(TAG, "initiated association procedure");
	}

	/**
	 * Flushes lazily removed networks in place: once now has reached an entry's endOfLife, the
	 * entry is removed from the caller's list and its matching saved configurations are deleted,
	 * unless its SSID equals the current connection's SSID. Example: at now 1000, entry "Cafe"
	 * with endOfLife 900 while connected to "Home" is flushed; one with endOfLife 1500 stays for a
	 * later call.
	 */
	public void removeConfiguredNetworks(List<LazyRemovalList.LazyEntry> candidates) {
		if (candidates != null && candidates.size() > 0) {
			long now = System.currentTimeMillis();
			String currentSsid = getConnectionInfo().getSSID();
			// An explicit Iterator allows entries to be removed while looping.
			for (Iterator<LazyRemovalList.LazyEntry> it = candidates.iterator(); it.hasNext();) {
				LazyRemovalList.LazyEntry entry = it.next();
				long eol = entry.endOfLife;
				if (!entry.ssid.equals(currentSsid)
						&& now >= eol) {
					ConnectionLog.info(TAG, "flushing lazy entry ",
							entry.toString());
					it.remove();
					removeSsidFromAndroid(entry.ssid);
				}
			}
		}
	}


	public void disableNetwork(WifiNetwork network) {
		ConnectionLog.info(TAG, "Disabling network..");
		wifiHelper.disableNetwork(network);
	}
	/**
	 * Removes the saved configuration for the specified network, falling back
	 * to the active one. If neither could be removed, the network is disabled
	 * (Android 6.0 and above) and wifi is disconnected.
	 * 
	 * @param  network
	 *            to remove from the Android saved configuration
	 */
	public void removeNetworkConfigOrDisable(WifiNetwork network) {
		synchronized (this) {
			ConnectionLog.info(TAG, "initiating  disconnect to: ", network.ssid);
			boolean hasconf = wifiHelper.removeNetworkConfig(network);
			if (!hasconf) hasconf = wifiHelper.removeActiveNetworkConfig();
			// Disabling needs both API 23 and both removals to have failed; the disconnect below
			// happens on every API level once both removals failed.
			if (!hasconf && AndroidUtils.getAndroidSdkVersion() >= Build.VERSION_CODES.M) {
                ConnectionLog.info(TAG, "Disabling Network for MarshMallow and above");
                wifiHelper.disableNetwork(network);
            }

			if (!hasconf) wifiHelper.disconnect();
		}
	}

	/**
	 * Deletes Android's saved, non-hidden configurations whose SSID matches.
	 */
	private void removeSsidFromAndroid(String ssid) {
		if (ssid != null && ssid.length() > 0) {
			List<WifiConfiguration> configs = getConfiguredAccessPts();
			if (configs != null && configs.size() > 0) {
				for (WifiConfiguration config : configs) {
					// config.SSID may carry surrounding quotes, so they are stripped before
					// comparing with the plain ssid.
					String s = WifiNetwork.stripSsidQuotes(config.SSID);
					if (s.equals(ssid)) {
						ConnectionLog.info(TAG, "removing ssid from Android ", ssid);
						// Matching configurations for hidden networks are kept.
						if (!config.hiddenSSID) {
							// delete takes the lock on this again; Java monitors are reentrant, so
							// a caller already holding it does not block.
							delete(config, false);
						}
					}
				}
			}
		}
	}

    public WifiConfiguration findWifiConfiguration(String ssid, String pwd) {
        return wifiHelper.findConfiguration(ssid, pwd);
    }
	/**
	 * Returns null rather than an empty object when the helper has no DHCP data, so callers must
	 * check.
	 */
	public DhcpInfoData getDhcpInfo() {
		DhcpInfo dhcpInfo = wifiHelper.getDhcpInfo();
		DhcpInfoData dhcpInfoData = null;
		if (dhcpInfo != null) {
			dhcpInfoData = new DhcpInfoData(dhcpInfo.dns1, dhcpInfo.dns2, dhcpInfo.gateway, dhcpInfo.ipAddress, dhcpInfo.leaseDuration, dhcpInfo.serverAddress);
		} else {
			ConnectionLog.error(TAG, "DHCPInfo is null");
		}
		return dhcpInfoData;
	}

	/**
	 * Any exception from getHiddenSSID is logged and the network reported as not hidden.
	 */
	private boolean isHiddenNetwork(WifiInfo wi) {
		boolean isHidden = false;

		if (wi != null) {
			try {
				isHidden = wi.getHiddenSSID();
			} catch (Exception e) {
				ConnectionLog.error(TAG, e.getMessage());
			}
		}

		return isHidden;
	}
    
    /**
     * Each handler below returns its result to onEvent, which hands it back to the base machine;
     * most return true right after forwarding the event.
     */
    private boolean handleLinkConnecting(LinkConnectingEvent event) {
        notifyListener(event);
        return true;
    }

    private boolean handleObtainIp(ObtainIPAddrEvent event) {
        notifyListener(event);
        return true;
    }
    
    private boolean handleIpFailed(LinkIPFailedEvent event) {
        notifyListener(event);
        return true;
    }
    
    private boolean handleLinkConnected(LinkConnectedEvent event) {
        // may get multiple connected events, so filter out
        // the duplicates
        if ( getCurrentState() == connectedState ) {
            ConnectionLog.info(TAG, "already LinkConnected, ignoring duplicate");
            return false;
        }
        
        notifyListener(event);
        return true;
    }
    

    private boolean handleAssociationFailed(LinkAssociationFailedEvent event) {
        notifyListener(event);
        return true;
    }
    
    /**
     * LinkInitiatedEvent is accepted with true but not forwarded to the listener.
     */
    private boolean handleInitiated(LinkInitiatedEvent event) {
        return true;
    }
    
    private boolean handleKeyRequired(WifiKeyRequiredEvent event) {
        notifyListener(event);
        return true;
    }
    
    private boolean handleKeyInvalid(WifiKeyInvalidEvent event) {
        notifyListener(event);
        return true;
    }
    
    private boolean handleAuthenticating(LinkAuthenticatingEvent event) {
        notifyListener(event);
        return true;
    }
    
    private boolean handleAuthenticationFailed(LinkAuthenticationFailed event) {
        notifyListener(event);
        return true;
    }
    
    private boolean handleDisconnecting(LinkDisconnectingEvent event) {
        notifyListener(event);
        return true;
    }
    
    /**
     * Like LinkInitiatedEvent, this event is accepted but not forwarded.
     */
    private boolean handleDisconnectDone(LinkDisconnectDoneEvent event) {
        return true;
    }
    
    /**
     * In the idle state a disconnect is neither forwarded nor accepted.
     */
    private boolean handleDisconnected(LinkDisconnectedEvent event) {
        if (getCurrentState() == initialState) {
            return false;
        }
        notifyListener(event);
        return true;
    }
    
    /**
     * A null listener is only logged; the calling handler still returns true.
     */
    private void notifyListener(WifiLinkEvent event) {
        if (listener != null) {
            listener.onWifiNotification(event);
        } else {
            ConnectionLog.error(TAG, "Unable to notify ConnectionManager on connection progress. Callback is null.");
        }
    }
    
    /**
     * Matches the exact runtime class, so a subclass of any listed event, or any unlisted event,
     * yields false.
     */
    @Override
    protected boolean onEvent(StateMachineEvent event) {
        boolean retval = false;
        Class<?> eventClass = event.getClass();
        
        if ( eventClass.equals(LinkInitiatedEvent.class) ) {
            retval = handleInitiated((LinkInitiatedEvent)event);
        } else if ( eventClass.equals(LinkConnectingEvent.class) ) {
            retval = handleLinkConnecting((LinkConnectingEvent)event);
        } else if ( eventClass.equals(ObtainIPAddrEvent.class) ) {
            retval = handleObtainIp((ObtainIPAddrEvent)event);
        } else if ( eventClass.equals(LinkIPFailedEvent.class) ) {
            retval = handleIpFailed((LinkIPFailedEvent)event);
        } else if ( eventClass.equals(LinkConnectedEvent.class) ) {
            retval = handleLinkConnected((LinkConnectedEvent)event);
        } else if ( eventClass.equals(LinkAssociationFailedEvent.class) ) {
            retval = handleAssociationFailed((LinkAssociationFailedEvent)event);
        } else if ( eventClass.equals(WifiKeyRequiredEvent.class) ) {
            retval = handleKeyRequired((WifiKeyRequiredEvent)event);
        } else if ( eventClass.equals(WifiKeyInvalidEvent.class)) {
            retval = handleKeyInvalid((WifiKeyInvalidEvent)event);
        } else if ( eventClass.equals(LinkAuthenticatingEvent.class)) {
            retval = handleAuthenticating((LinkAuthenticatingEvent)event);
        } else if ( eventClass.equals(LinkAuthenticationFailed.class)) {
            retval = handleAuthenticationFailed((LinkAuthenticationFailed)event);
        } else if ( eventClass.equals(LinkDisconnectingEvent.class) ) {
            retval = handleDisconnecting((LinkDisconnectingEvent)event);
        } else if ( eventClass.equals(LinkDisconnectedEvent.class)) {
            retval = handleDisconnected((LinkDisconnectedEvent)event);
        } else if ( eventClass.equals(LinkDisconnectDoneEvent.class)) {
            retval = handleDisconnectDone((LinkDisconnectDoneEvent)event);
        }
        
        return retval;
    }	
    
    private IdleState initialState; 
    private AnyState initiatedState;
    private AssociatingState associatingState;
    private ConnectingState connectingState;
    private ObtainingIpState obtainingIpState;
    private ConnectedState connectedState;
    private DisconnectingState disconnectingState;
    /**
     * Cleanup state reached on every registered failure; only LinkDisconnectDoneEvent leads out of
     * it.
     */
    private CleanupState disconnectedState;
    private FinalState finalState;
}
