/*
 * Requests a cellular or Wi-Fi network from ConnectivityManager on API 23 and above and follows it
 * through the NetworkCallback methods this class overrides. requestNetwork registers this object
 * as the callback. onAvailable records the network and broadcasts an available event, and
 * onCapabilitiesChanged stores capabilities and broadcasts an internet-validated event once the
 * system validates the recorded network. onLost broadcasts a lost event, unregisters the callback,
 * clears the process binding and resets all state. evaluate passes the caller's connectivity
 * verdict to the system, and bindProcessToNetwork makes the recorded network the process default.
 */
package app.connect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import app.connectivity.model.TransportType;
import app.connectivity.bus.EventBus;

import com.sollevel.events.OMInternetValidatedEvent;
import com.sollevel.events.OMTransportAvailableEvent;
import com.sollevel.events.OMTransportLostEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;

@SuppressLint("NewApi")
public class Api23TransportManager extends ConnectivityManager.NetworkCallback
        implements NetworkTransportHelper.TransportManager {
    private static String TAG = "OM.NetworkTransportManager_API23";

    /**
     * NONE means no callback is registered; releaseNetwork unregisters only when it is not NONE,
     * and the validated event reports this type.
     */
    private TransportType requestedType = TransportType.NONE;
    private ConnectivityManager connectivityManager;
    private NetworkCapabilities capabilities;
    /**
     * Wrapper around the network last reported available; evaluate reads the network from it.
     */
    private TransportNetwork currentNetwork;
    private Network network;
    /**
     * Set by bindProcessToNetwork and cleared in onLost; with requestedType it lets requestNetwork
     * return AVAILABLE without a new request.
     */
    private Boolean bound = false;

    Api23TransportManager(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
        this.network = null;
    }

    /**
     * Only Wi-Fi maps to TRANSPORT_WIFI; everything else ends in the cellular case.
     */
    private int getTransportType(TransportType type) {
        switch (type) {
            case TRANSPORT_NETWORK_WIFI:
                return NetworkCapabilities.TRANSPORT_WIFI;
            default:
                // No break or return follows, so NONE and any other type fall through and request
                // TRANSPORT_CELLULAR.
                ConnectionLog.e(TAG, "unsupported type:", type);
                // unsupported types fall back to cellular
            case TRANSPORT_NETWORK_CELLULAR:
                return NetworkCapabilities.TRANSPORT_CELLULAR;
        }
    }

    @Override
    public boolean bindProcessToNetwork() {
        // Uses the API 23 instance method; while network is null this clears the binding. The
        // result is kept in bound for requestNetwork.
        bound = connectivityManager.bindProcessToNetwork(network);
        return bound;
    }

    /**
     * Passes the caller's flag to reportNetworkConnectivity: true tells the system the app has
     * working connectivity on the current network, false that it does not, which can make the
     * system re-validate it. Returns false only without a ConnectivityManager; with no current
     * network it only logs and returns true.
     */
    @Override
    public boolean evaluate(boolean reportNetworkConnectivity) {
        boolean result = true;

        ConnectionLog.d(TAG, "evaluateNetwork");
        if (connectivityManager != null) {
            if (currentNetwork != null) {
                Network network = currentNetwork.getNetwork();

                // Identifies the network in the log by its hash code.
                ConnectionLog.i(TAG,
                        String.format("reportNetworkConnectivity on network %d as %b", network.hashCode(),
                                reportNetworkConnectivity));  

                connectivityManager.reportNetworkConnectivity(network, reportNetworkConnectivity);
            } else {
                ConnectionLog.e(TAG, "no active transport network");
            }
        } else {
            result = false;
            ConnectionLog.e(TAG, "failed to get", Context.CONNECTIVITY_SERVICE, "service");
        }

        return result;
    }

    @Override
    public NetworkCapabilities getNetworkCapabilities() {
        return capabilities;
    }

    @Override
    public Network getTransportNetwork() {
        return network;
    }

    /**
     * Register network interface/connection has become available.
     *
     * @param network The {@link Network} of the interface that has become available.
     */
    @Override
    public void onAvailable(Network network) {
        if (network != null) {
            ConnectionLog.i(TAG, "onAvailable,", "Network:", network.toString());

            super.onAvailable(network);

            currentNetwork = new TransportNetwork(network);
            // Both the wrapper and the raw Network are kept: the raw one feeds
            // bindProcessToNetwork, getTransportNetwork and the comparison in
            // onCapabilitiesChanged.
            this.network = network;

            EventBus.getInstance().broadcast(new OMTransportAvailableEvent(currentNetwork));
        } else {
            ConnectionLog.e(TAG, "invalid active transport network");
        }
    }

    /**
     * Stores the latest capabilities reported for the network and broadcasts when the current network is
     * validated.
     *
     * @param network      Network provider for the network.
     * @param capabilities Definition of the settings for the network.
     */
    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        super.onCapabilitiesChanged(network, capabilities);
        // Stored for whichever network the callback reports; getNetworkCapabilities returns it
        // until onLost clears it.
        this.capabilities = capabilities;

        // The event fires only for the network recorded by onAvailable and only when it carries
        // NET_CAPABILITY_VALIDATED; it names requestedType, not the network, and fires again on
        // each later capabilities change while validation holds.
        if (this.network.equals(network) && this.capabilities
                .hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            // Internet validated...
            EventBus.getInstance().broadcast(new OMInternetValidatedEvent(requestedType));
        }
    }

    /**
     * Network's link properties have changed; only logged.
     */
    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        ConnectionLog.v(TAG, "onLinkPropertiesChanged,", "Network:", network.toString(), "LinkProperties:",
                linkProperties.toString());

        super.onLinkPropertiesChanged(network, linkProperties);
    }

    /**
     * Network is about to be disconnected.
     *
     * @param maxMsToLive number of ms before closing/disconnecting
     */

    @Override
    public void onLosing(Network network, int maxMsToLive) {
        ConnectionLog.i(TAG, "onLosing,", "Network:", network.toString(), "maxMsToLive:", maxMsToLive);

        super.onLosing(network, maxMsToLive);
    }

    /**
     * Register network interface/connection has disconnected.
     */
    @Override
    public void onLost(Network network) {
        if (network != null) {
            ConnectionLog.i(TAG, "onLost,", "Network:", network.toString());

            super.onLost(network);

            // The event wraps the lost network itself, so listeners receive it even though
            // currentNetwork is cleared below.
            EventBus.getInstance().broadcast(new OMTransportLostEvent(new TransportNetwork(network)));

            // Unregisters this callback and resets requestedType to NONE, so the next
            // requestNetwork registers afresh.
            releaseNetwork();

            bound = false;
            this.network = null;
            capabilities = null;

            // Clears the process-wide binding so sockets no longer default to the lost network.
            connectivityManager.bindProcessToNetwork(null);

            currentNetwork = null;
        } else {
            ConnectionLog.e(TAG, "invalid active transport network");
        }
    }

    /**
     * Returns false only when no ConnectivityManager exists; when nothing was requested it does
     * nothing and still returns true.
     */
    public boolean releaseNetwork() {
        boolean result = true;

        ConnectionLog.d(TAG, "releaseNetwork");

        if (connectivityManager != null) {
            if (requestedType != TransportType.NONE) {
                // Reached only while requestedType is not NONE, so only a callback that
                // requestNetwork registered is unregistered.
                connectivityManager.unregisterNetworkCallback(this);

                requestedType = TransportType.NONE;
                network = null;
            }
        } else {
            result = false;
            ConnectionLog.e(TAG, "failed to get", Context.CONNECTIVITY_SERVICE, "service");
        }

        return result;
    }

    @Override
    public NetworkTransportHelper.RequestStatus requestNetwork(TransportType type) {
        // Example: after requestNetwork(CELLULAR), onAvailable and a successful
        // bindProcessToNetwork, a second requestNetwork(CELLULAR) returns AVAILABLE; a request for
        // WIFI goes on and replaces the cellular request.
        if (bound && (requestedType == type)) {
            return NetworkTransportHelper.RequestStatus.AVAILABLE;
        }

        try {
            if (connectivityManager != null) {
                NetworkRequest.Builder builder = new NetworkRequest.Builder();

                builder.addTransportType(getTransportType(type));
                // Asks for a network usable by ordinary apps, not one limited to privileged use.
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);

                NetworkRequest networkRequest = builder.build();
                if (networkRequest != null) {
                    ConnectionLog.i(TAG, "requestNetwork:", type);

                    // An earlier outstanding request is released before this callback is registered again.
                    releaseNetwork();

                    connectivityManager.requestNetwork(networkRequest, this);

                    // Recorded only after registration succeeds, so a failed request does not
                    // record the new type.
                    requestedType = type;

                    return NetworkTransportHelper.RequestStatus.REQUESTED;
                } else {
                    ConnectionLog.e("not a valid network request");

                    return NetworkTransportHelper.RequestStatus.NOT_REQUESTED;
                }
            } else {
                ConnectionLog.e(TAG, "failed to get", Context.CONNECTIVITY_SERVICE, "service");

                return NetworkTransportHelper.RequestStatus.NOT_REQUESTED;
            }
        } catch (Exception e) {
            // Any exception from building or registering the request is logged here and leads to
            // NOT_REQUESTED below.
            ConnectionLog.e(TAG, e.getMessage());
        }
        return NetworkTransportHelper.RequestStatus.NOT_REQUESTED;
    }
}
