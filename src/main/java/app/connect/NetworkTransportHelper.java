/*
 * Picks one transport manager for the device's SDK level the first time getInstance is called and
 * forwards each call to it. API 23 and above get Api23TransportManager, 21 and 22 get
 * Api21TransportManager, and lower levels get LegacyTransportManager; each receives the system
 * ConnectivityManager from the given context. Callers use this single entry point, and the chosen
 * manager keeps the network state between calls.
 */
package app.connect;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import app.core.util.AndroidUtils;
import app.connectivity.model.TransportType;
import com.sollevel.jsonlog.connection.ConnectionLog;

/**
 * Class for managing network transports, e.g. cellular and wifi
 */
public class NetworkTransportHelper {
    private static String TAG = "OM.NetworkTransportHelper";

    /**
     * Result of requestNetwork: NOT_REQUESTED when no request was registered, REQUESTED when a
     * callback now waits for a network, AVAILABLE when the process is already bound to a network
     * of the requested type.
     */
    public enum RequestStatus {
        NOT_REQUESTED, REQUESTED, AVAILABLE
    }

    private static NetworkTransportHelper sInstance = null;

    /**
     * Chosen once in the constructor and never replaced.
     */
    private TransportManager transportManager;

    private NetworkTransportHelper(Context context) {

        if (AndroidUtils.getAndroidSdkVersion() >= Build.VERSION_CODES.M) {
            ConnectionLog.d(TAG, "creating NetworkTransportManager for API 23 and above");
            this.transportManager = new Api23TransportManager(getConnectivityManager(context));
        } else if (AndroidUtils.getAndroidSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectionLog.d(TAG, "creating NetworkTransportManager for API 21 to 22");
            this.transportManager = new Api21TransportManager(getConnectivityManager(context));
        } else {
            ConnectionLog.d(TAG, "creating NetworkTransportManager for API lower than 21");
            this.transportManager = new LegacyTransportManager(getConnectivityManager(context));
        }
    }

    private ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Lazily creates the single instance; the context matters only on that first call, and later
     * contexts are ignored.
     */
    public static NetworkTransportHelper getInstance(Context context) {
        if (sInstance == null)
            sInstance = new NetworkTransportHelper(context);

        return sInstance;
    }

    public boolean bindProcessToNetwork() {
        boolean result = transportManager.bindProcessToNetwork();

        ConnectionLog.i(TAG, "bindProcessToNetwork = ", result);

        return result;
    }

    public boolean evaluate(boolean reportNetworkConnectivity) {
        return transportManager.evaluate(reportNetworkConnectivity);
    }

    public NetworkCapabilities getNetworkCapabilities() {
        return transportManager.getNetworkCapabilities();
    }

    public Network getTransportNetwork() {
        if (transportManager != null)
            return transportManager.getTransportNetwork();
        else
            return null;
    }

    public RequestStatus requestNetwork(TransportType type) {
        return transportManager.requestNetwork(type);
    }

    /**
     * Implemented per API level; the helper holds exactly one implementation and delegates every
     * public call to it.
     */
    interface TransportManager {
        boolean bindProcessToNetwork();

        boolean evaluate(boolean reportNetworkConnectivity);

        NetworkCapabilities getNetworkCapabilities();

        Network getTransportNetwork();

        RequestStatus requestNetwork(TransportType type);
    }
}
