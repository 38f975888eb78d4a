/*
 * Stands in for transport management below API 21, where no network is requested: requests answer
 * NOT_REQUESTED, evaluation answers false, network and capabilities are null, and binding reports
 * true so callers carry on.
 */
package app.connect;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.connectivity.model.TransportType;

@SuppressLint("NewApi")
public class LegacyTransportManager implements NetworkTransportHelper.TransportManager {
    LegacyTransportManager(ConnectivityManager connectivityManager) {
    }

    /**
     * Reports success without binding anything.
     */
    @Override
    public boolean bindProcessToNetwork() {
        return true;
    }

    @Override
    public boolean evaluate(boolean reportNetworkConnectivity) {
        return false;
    }

    @Override
    public NetworkCapabilities getNetworkCapabilities() {
        return null;
    }

    @Override
    public Network getTransportNetwork() {
        return null;
    }

    @Override
    public NetworkTransportHelper.RequestStatus requestNetwork(TransportType type) {
        return NetworkTransportHelper.RequestStatus.NOT_REQUESTED;
    }
}
