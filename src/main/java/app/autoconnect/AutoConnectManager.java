/*
 * Keeps an SSID-keyed table of priority networks built from geofence events and uses it to start
 * automatic Wi-Fi connections. A geofence ENTRY adds the event's POI items and may drop an
 * automatic connection to a network outside the table; an EXIT removes them. tryAutoConnect ranks
 * the scanned networks that match the table by POI weight, then signal level, and passes the best
 * to connectPriorityNetwork. That method checks saved configurations, the policy and the
 * connection trigger before asking the ConnectionManager to connect. The table is guarded by the
 * static lock and the delay timer by timerLock.
 */
package app.autoconnect;

import android.content.Context;

import app.connect.ConnectionState;
import app.connectivity.bus.EventBus;
import app.core.network.NetworkFetcher;
import app.core.model.ConnectionMode;
import app.network.ConnectionException;
import app.events.EventSubscriber;
import app.wifi.connection.WifiNetwork;

import com.sollevel.events.OMPoiGeofenceEvent;
import com.sollevel.events.OMPoiUpdateEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.osplugin.location.geofence.PoiItem;
import com.sollevel.osplugin.location.geofence.TransitionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Unqualified WifiNetwork in this class is the imported app.wifi.connection.WifiNetwork, because a
 * single-type import shadows the same-package class; the active network is tested against the
 * fully named app.autoconnect.WifiNetwork instead.
 */
public class AutoConnectManager
{
    private static final String TAG = "SMCPOIHandler";
    /**
     * Guards delayTimer and delayTask, apart from lock, which guards the priority table.
     */
    private final Object timerLock = new Object();
    private final Context context;
    /**
     * Static, so one monitor is shared by all instances of this class.
     */
    private final static Object lock = new Object();
    /**
     * delayTimer and delayTask are replaced together in scheduleDelayedConnect and cleared
     * together in cancelDelayTimer.
     */
    private Timer delayTimer;
    private DelayTask delayTask;
    private GeofenceEventListener geofenceListener;
	private AutoConnectPolicy policy;
    /**
     * Maps SSID to the last POI item received for it, so at most one item per SSID; entries leave
     * on EXIT or when connectPriorityNetwork finds no saved configuration.
     */
    private HashMap<String, PoiItem> priorityNetworks; 
    private ConnectionManager wifiConnector;
    
    /**
     * Subscribes at once, so geofence events reach the table from construction until
     * onSuspendState unsubscribes.
     */
    AutoConnectManager(Context context, ConnectionManager wifiConnector, AutoConnectPolicy policy)
    {
        priorityNetworks = new HashMap<String, PoiItem>();
        this.context = context;
        this.wifiConnector = wifiConnector;
        this.policy = policy;
        geofenceListener = new GeofenceEventListener();
        EventBus.getInstance().subscribe(OMPoiGeofenceEvent.class, geofenceListener);
    }

    private boolean hasPriorityNetworks()
    {
        return priorityNetworks != null && priorityNetworks.size() > 0;
    }
    
    /**
     * The table keeps its current entries, and nothing in this class subscribes the listener
     * again.
     */
    public void onSuspendState()
    {
        EventBus.getInstance().unsubscribe(geofenceListener);
    }
    
    
    private void removePriorityNetwork(String ssid)
    {
        synchronized(lock) 
        {
            if(priorityNetworks.containsKey(ssid))
            {
                priorityNetworks.remove(ssid);
            }
        }
    }
    
    /**
     * Orders entries ascending, so after selectBestNetwork reverses the sorted list the first
     * entry has the highest weight and, on equal weight, the stronger signal. Example: weights 3
     * and 5 give -1, so the weight-5 entry comes first after reversal; equal weights with levels
     * -50 and -70 give 1, putting -50 first.
     */
    private class PriorityComparator implements Comparator<PriorityEntry> 
    {
        @Override
        public int compare(PriorityEntry left, PriorityEntry right) 
        {
            boolean isGreater = false;
            if(left.poiItem.getWeight() < right.poiItem.getWeight())
            {
                return -1;
            }
            else if(left.poiItem.getWeight() > right.poiItem.getWeight())
            {
                return 1;
            }
            else
            {
                // Weights tie, so signal level decides; 0 is returned only when both networks
                // exist with equal levels.
                if(left.network != null && right.network != null)
                {
                    if(left.network.getSignalLevel() < right.network.getSignalLevel())
                    {
                        isGreater = false;
                    }
                    else if(left.network.getSignalLevel() > right.network.getSignalLevel())
                    {
                        isGreater = true;
                    }
                    else
                    {
                       return 0; 
                    }
                }
                else if(left.network != null)
                {
                    isGreater = true;      
                }
                else
                {
                    isGreater = false;
                }
            }
            // An entry with a network outranks one without; when neither has one, the left entry
            // is ranked lower.
            if(isGreater)
            {
                return 1;
            }
            else
            {
                return -1;
            }
        }
    }    
    
    private class PriorityEntry
    {
        private final WifiNetwork network;
        private final PoiItem poiItem;
        
        private PriorityEntry(WifiNetwork network, PoiItem poiItem)
        {
            this.network = network;
            this.poiItem = poiItem;
        }
    }
    
    private class GeofenceEventListener  extends EventSubscriber<OMPoiGeofenceEvent>
    {
        private void addNetworks(List<PoiItem> poiItems)
        {
            synchronized(lock) 
            {
                // When two items in one event share an SSID, the later one stays in the table.
                for(PoiItem item : poiItems)
                {
                    if(priorityNetworks.containsKey(item.getSsid()))
                    {
                        priorityNetworks.remove(item.getSsid());
                    }
                    priorityNetworks.put(item.getSsid(), item);
                }
            }
        }
        
        private void removeNetworks(List<PoiItem> poiItems)
        {
            synchronized(lock) 
            {
                for(PoiItem item : poiItems)
                {
                    if(priorityNetworks.containsKey(item.getSsid()))
                    {
                        priorityNetworks.remove(item.getSsid());
                    }
                }
            }
        }

		@Override
        public void onEvent(OMPoiGeofenceEvent event)
        {
            // On ENTRY the table is updated before disconnectUnprioritized runs, so a network that
            // just became a priority one is not disconnected; other transition types only reach
            // the log.
            if(event.getTransitionType() == TransitionType.ENTRY)
            {
                addNetworks(event.getPoiItems());
                disconnectUnprioritized();
            }
            else if(event.getTransitionType() == TransitionType.EXIT)
            {
                removeNetworks(event.getPoiItems());
            }
            
            synchronized(lock)
            {
                ConnectionLog.i(TAG, "Priority List ", priorityNetworks.values().toString());
            }
        }
    }
    
    /*
     * Picks the best priority network among the given scan results. If the
     * top entry has no network, a delayed connection may be scheduled instead.
     * 
     * @param networks
     *      current list of scanned networks
     */
    private WifiNetwork selectBestNetwork(List<WifiNetwork> networks)
    {
        // Lock is held for the whole ranking, so the table cannot change between matching and
        // sorting.
        synchronized(lock)
        {
            WifiNetwork selectedNetwork = null;
            /*
             * Rank matching networks by POI weight, then by signal strength
             */
            List<PriorityEntry> entries = new ArrayList<PriorityEntry>();
            if(priorityNetworks != null && priorityNetworks.size() > 0)
            {
                for(PoiItem item : priorityNetworks.values())
                {
                    // Only table entries with a matching scan result are ranked; among scan
                    // results with the same SSID, the first in the list is used.
                    WifiNetwork wifiNetwork = findMatchingNetwork(networks, item);
                    if(wifiNetwork != null)
                    {
                        entries.add(new PriorityEntry(wifiNetwork, item));
                    }
                }
                Collections.sort(entries, new PriorityComparator());
                Collections.reverse(entries);
                if(entries.size() > 0)
                {
                    PriorityEntry topEntry = entries.get(0);
                    if(topEntry != null && topEntry.network != null)
                    {
                        selectedNetwork = topEntry.network;
                    }
                    else
                    {
                        PriorityEntry delayedEntry = null;
                        for(int i = 1; i < entries.size(); i++)
                        {
                            if(entries.get(i) != null)
                            {
                                delayedEntry = entries.get(i);
                                break;
                            }
                        }
                        if(delayedEntry != null && policy.isAllowed(delayedEntry.network))
                        {
                            scheduleDelayedConnect(delayedEntry.network);
                        }
                    }
                }
            }
            return selectedNetwork;
        }
    }
    
    
    int tryAutoConnect(List<WifiNetwork> networks)
    {
        /*
         * Returns -1 when a connection to a priority network was initiated,
         * 2 when priority networks exist but none of them is in range,
         * 0 otherwise.
         */
        synchronized (this)
        {
            // Synchronizing on this keeps two scans from ranking and connecting at once;
            // selectBestNetwork takes lock inside.
            WifiNetwork wifiNetwork = selectBestNetwork(networks);
            
            // A selected network whose connection is not started falls through to 0, not 2.
            if (wifiNetwork != null)
            {
                if (connectPriorityNetwork(wifiNetwork))
                {
                    return -1;
                }
            }
            else if (hasPriorityNetworks())
            {
                return 2;
            }
            return 0;
        }
    }

    /**
     * Disconnects only when the active network is Wi-Fi, the idle check passes, its SSID is not in
     * the table and the connection trigger is AUTO_CONN; connections with any other trigger are
     * left alone.
     */
    private void disconnectUnprioritized()
    {
        Network2 active = wifiConnector.getActiveNetwork();
        if(active instanceof app.autoconnect.WifiNetwork &&
            wifiConnector.connectIfIdleCheck() && 
            !hasPriorityNetwork(((app.autoconnect.WifiNetwork)active).getSsid()) &&
            wifiConnector.getConnectionTrigger() == ConnectionMode.AUTO_CONN)
        {
            try
            {
                wifiConnector.disconnect(true, new Integer(20));
            }
            catch (ConnectionException cEx)
            {
                ConnectionLog.e(TAG, "Exception ", cEx.toString());
            }
        }
    }
    
    private void broadcastPoiUpdate(PoiItem item)
    {
        /*
         * Broadcasts an update event for the given POI item
         */
        OMPoiUpdateEvent updateEvent = new OMPoiUpdateEvent(item);
        EventBus.getInstance().broadcast(updateEvent);
    }

    /**
     * Attempts on non-Wi-Fi states or on SSIDs outside the table change nothing.
     */
    void recordAttempt(ConnectionState attempted)
    {
        synchronized(lock) 
        {
            if(attempted instanceof WifiNetwork)
            {
                WifiNetwork wifiNetwork = (WifiNetwork) attempted; 
                if(priorityNetworks.containsKey(wifiNetwork.getSSID()))
                {
                    priorityNetworks.get(wifiNetwork.getSSID()).incrementAttempts();
                }           
            }
        }
    }
    
    /**
     * Does nothing when no timer exists; afterwards the next scheduleDelayedConnect starts a new
     * timer.
     */
    void cancelDelayTimer()
    {
        synchronized(timerLock)
        {
            if(delayTimer != null)
            {
                ConnectionLog.i(TAG, "Resetting timer");
                delayTask = null;
                // Timer.cancel discards tasks not yet run, and purge removes them from the timer's
                // queue.
                delayTimer.cancel();
                delayTimer.purge();
                delayTimer = null;
            }
        }
    }
    
	private void scheduleDelayedConnect(WifiNetwork network)
    {
       /*
        * Starts a five-minute timer that tries to connect to the given network,
        * unless a pending timer already targets the same SSID.
        */
        if(delayTask == null || !delayTask.isPending() ||
           !delayTask.getNetwork().isSsidSame(network.getSSID()))
        {
            // The old timer is cancelled before a new one is created, so the new target replaces
            // any earlier one.
            cancelDelayTimer();
            synchronized(timerLock)
            {
                delayTimer = new Timer();
                delayTask = new DelayTask(network);
                ConnectionLog.i(TAG, "Starting timer for ", network.getSSID());
                // 300000 ms is five minutes; the task runs once on the timer's own thread.
                delayTimer.schedule(delayTask, 300000L);
            }
        }
    }
    
    
    /**
     * pending tells scheduleDelayedConnect whether a request for the same SSID is still waiting.
     */
    private class DelayTask extends TimerTask
    {
        private final WifiNetwork network;
        private boolean pending = true;
        
        DelayTask(WifiNetwork network)
        {
            this.network = network;
        }
        
        WifiNetwork getNetwork()
        {
            return network;
        }
        
        boolean isPending()
        {
            return pending;
        }
        
        @Override
        public void run()
        {
            if(network != null)
            {
                ConnectionLog.i("AutoConnectMgr.DelayTimerTask", "Timed out! Attempting connection to " , network.getSSID());
                //Re-fetch the network so the connection uses its current state
                WifiNetwork freshNetwork = NetworkFetcher.getInstance(context).fetchNetwork(this.network.getSSID(), this.network.getSecurity());
                // If the lookup by SSID and security finds nothing, no connection is attempted,
                // but pending is still cleared below.
                if(freshNetwork != null)
                    connectPriorityNetwork(freshNetwork);
            }
            // Cleared only after the attempt, so a same-SSID request made while the task runs
            // counts as pending and is not rescheduled.
            pending = false;
        }
    }
    
    
    private WifiNetwork findMatchingNetwork(List<WifiNetwork> networks, PoiItem item)
    {
        /*
         * Returns the first network of the list whose SSID matches the POI item
         */

        if(networks == null)
        {
            return null;
        }
        
        for(WifiNetwork network : networks)
        {
            if(network.isSsidSame(item.getSsid()))
            {
                return network;
            }
        }
        return null;
    }
    
    private PoiItem getPriorityNetwork(String ssid)
    {
        synchronized(lock) 
        {
            return priorityNetworks.get(ssid);
        }
    }
    
    private boolean hasPriorityNetwork(String ssid)
    {
        synchronized(lock)
        {
            return priorityNetworks.containsKey(ssid);
        }
    }
    
    /**
     * Returns true only when initiateConnection reports that a connection was started.
     */
    private boolean connectPriorityNetwork(WifiNetwork wifiNetwork)
    {
        Network2 active = wifiConnector.getActiveNetwork();
        
        /*
         *  Drop the POI item if no saved configuration exists for this ssid + security
         */
        if(!wifiConnector.hasSavedWifiConfigurations(wifiNetwork.getSSID(),
                                                    wifiNetwork.getSecurity()))
        {
            // The POI item is announced through broadcastPoiUpdate and dropped from the table, so
            // later scans stop selecting this SSID.
            broadcastPoiUpdate(getPriorityNetwork(wifiNetwork.getSSID()));
            removePriorityNetwork(wifiNetwork.getSSID());
            return false;
        }
        
        boolean sentConnectObj = false;
        // All conditions must hold: the idle check passes, an active Wi-Fi network exists, the
        // policy allows the candidate, the trigger is not USER_CONN, and either the active SSID is
        // outside the table or the candidate is secured. The saved-configuration test repeats the
        // one above. Example: an active priority network and an open candidate give no connection;
        // with no active network nothing is started either.
        if(wifiConnector.connectIfIdleCheck() && wifiNetwork != null && 
                active != null && active instanceof app.autoconnect.WifiNetwork && 
                policy.isAllowed(wifiNetwork) &&
                (wifiConnector.getConnectionTrigger() != ConnectionMode.USER_CONN) &&
                (!hasPriorityNetwork(((app.autoconnect.WifiNetwork) active).getSsid()) ||
                    ((wifiNetwork.isSecured() && 
                            wifiConnector.hasSavedWifiConfigurations(wifiNetwork.getSSID(),
                                    wifiNetwork.getSecurity())))))
        {
            sentConnectObj = true;
        }

        if(sentConnectObj)
        {
            ConnectionLog.i(TAG, "Priority network : ", wifiNetwork.toString());
            return wifiConnector.initiateConnection(ConnectionMode.AUTO_CONN, wifiNetwork);
        }
        return sentConnectObj;
    }
}
