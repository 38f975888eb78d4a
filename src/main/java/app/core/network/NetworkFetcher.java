package app.core.network;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.connectivity.bus.EventBus;
import app.core.connect.mds.MdsConnectivity;
import app.core.connect.mds.MdsNetwork;
import app.core.networklist.ActiveNetworkInfo;
import app.events.EventSubscriber;
import app.wifi.connection.WifiNetwork;

import com.sollevel.events.OMConnectionProgressEvent;

/**
 * The engine's store of the Wi-Fi networks it knows (one instance per SSID and security), and the
 * lookups of the active Wi-Fi and mobile networks.
 */
public class NetworkFetcher {
    private static NetworkFetcher instance;

    private final Context context;
    private final NetworkCollection collection = new NetworkCollection();
    private final ConnectionTracker connectionTracker = new ConnectionTracker();
    private volatile ActiveNetworkInfo activeNetworkInfo;

    /**
     * The known networks, keyed by SSID and security.
     */
    public static class NetworkCollection {
        private final Map<String, WifiNetwork> networks = new LinkedHashMap<String, WifiNetwork>();

        private static String key(String ssid, String security) {
            return ssid + "|" + security;
        }

        public synchronized void updateNetwork(WifiNetwork network) {
            networks.put(key(network.ssid, network.security), network);
        }

        synchronized WifiNetwork find(String ssid, String security) {
            return networks.get(key(ssid, security));
        }

        synchronized WifiNetwork findBySsid(String ssid) {
            for (WifiNetwork network : networks.values()) {
                if (network.isSsidSame(ssid)) {
                    return network;
                }
            }
            return null;
        }
    }

    /**
     * Keeps the latest connection event of a Wi-Fi network as the active network's state.
     */
    private class ConnectionTracker extends EventSubscriber<OMConnectionProgressEvent> {
        @Override
        public void onEvent(OMConnectionProgressEvent event) {
            if (event.getNetwork() instanceof WifiNetwork) {
                activeNetworkInfo = new ActiveNetworkInfo((WifiNetwork) event.getNetwork(),
                        event.getConnectionMode(), event.getStatusCode(), event.getExtras());
            }
        }
    }

    private NetworkFetcher(Context context) {
        this.context = context.getApplicationContext();
        onResumeState();
    }

    /**
     * The Wi-Fi network of the engine's latest connection event, with its mode, status code and
     * extras; null before any.
     */
    public ActiveNetworkInfo getActiveNetworkInfo() {
        return activeNetworkInfo;
    }

    public void onResumeState() {
        EventBus.getInstance().subscribe(OMConnectionProgressEvent.class, connectionTracker);
    }

    public void onSuspendState() {
        EventBus.getInstance().unsubscribe(connectionTracker);
    }

    public static synchronized NetworkFetcher getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkFetcher(context);
        }
        return instance;
    }

    public NetworkCollection getNetworkCollectionOriginal() {
        return collection;
    }

    /**
     * The known network for this SSID and security, or a new one added to the store.
     */
    public WifiNetwork getNetwork(String ssid, String security) {
        synchronized (collection) {
            WifiNetwork network = collection.find(WifiNetwork.stripSsidQuotes(ssid), security);
            if (network == null) {
                network = new WifiNetwork();
                network.setSsid(ssid);
                network.security = security;
                collection.updateNetwork(network);
            }
            return network;
        }
    }

    /**
     * The known network for this SSID and security, or null.
     */
    public WifiNetwork fetchNetwork(String ssid, String security) {
        return collection.find(WifiNetwork.stripSsidQuotes(ssid), security);
    }

    /**
     * The known network the device is associated with, or null when Wi-Fi is not associated.
     */
    public WifiNetwork getActiveNetwork() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getSupplicantState() != SupplicantState.COMPLETED) {
            return null;
        }
        return collection.findBySsid(WifiNetwork.stripSsidQuotes(info.getSSID()));
    }

    /**
     * The mobile data network when it is the connected one, else null.
     */
    public MdsNetwork getMdsNetwork() {
        if (!MdsConnectivity.isMdsConnected(context)) {
            return null;
        }
        return new MdsNetwork(context, "mobile");
    }

    /**
     * Gives the network the Themis ranking already known for its SSID.
     */
    public void updateThemisResponseFromCache(WifiNetwork network) {
        WifiNetwork known = collection.findBySsid(network.ssid);
        if (known != null && known != network && known.getThemisRankingStatus() != -1) {
            network.setThemisRankingStatus(known.getThemisRankingStatus());
        }
    }

    /**
     * A network is black-listed when it was black-listed in pre-auth (auto-connect's no-connect
     * reasons only say why it was not picked).
     */
    public boolean isBlackListed(Context context, WifiNetwork network) {
        WifiNetwork known = collection.findBySsid(network.ssid);
        return known != null && known.isBlackListedInPreAuth();
    }

    /**
     * The BSSIDs of the known network with this SSID and of its hop-on access points.
     */
    public List<String> getAssociatedBSSIDs(String ssid) {
        List<String> bssids = new ArrayList<String>();
        WifiNetwork known = collection.findBySsid(ssid);
        if (known != null) {
            if (known.bssid != null && !known.bssid.isEmpty()) {
                bssids.add(known.bssid);
            }
            for (WifiNetwork.AccessPoint2 ap : known.getHopOnAccessPointList()) {
                bssids.add(ap.bssid);
            }
        }
        return bssids;
    }
}
