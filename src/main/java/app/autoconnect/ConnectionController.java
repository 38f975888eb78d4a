/*
 * Declares the operations for controlling network connections: switching auto-connect on or off,
 * connecting and disconnecting a WifiNetwork, reading the active and available networks, and
 * adding or removing three kinds of ConnectionManager listeners.
 */
package app.autoconnect;

import app.network.ConnectionException;

public interface ConnectionController {

    boolean enableAutoConnect(boolean enabled);
    boolean connect(final WifiNetwork network) throws ConnectionException;
    boolean disconnect(final WifiNetwork network) throws ConnectionException;
    void setTncAccepted(boolean accepted);

    Network2 getActiveNetwork();
    NetworkInfo2 getNetworks() throws ConnectionException;

    void registerConnectionStatusListener(ConnectionManager.ConnectionStatusListener listener);
    void removeConnectionListener(ConnectionManager.ConnectionStatusListener listener);

    void registerNetworksListener(ConnectionManager.NetworksListener listener);
    void removeNetworksListener(ConnectionManager.NetworksListener listener);

    /**
     * Unlike the other listener methods, adding or removing a ConnectionListener is declared to
     * throw ConnectionException.
     */
    void registerConnectionListener(ConnectionManager.ConnectionListener listener) throws ConnectionException;
    void unregisterConnectionListener(ConnectionManager.ConnectionListener listener) throws ConnectionException;


}
