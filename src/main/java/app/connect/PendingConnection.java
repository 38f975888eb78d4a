/*
 * Immutable holder for a queued connection request: the target Wi-Fi network, the connection mode
 * and whether a geofence should be created, all fixed at construction.
 */
package app.connect;

import app.wifi.connection.WifiNetwork;
import app.core.model.ConnectionMode;

class PendingConnection {
    private final ConnectionMode connectionMode;
    private final WifiNetwork network;
    private final boolean createGeofence;

    PendingConnection(WifiNetwork network, ConnectionMode connectionMode, boolean createGeofence) {
        this.connectionMode = connectionMode;
        this.network = network;
        this.createGeofence = createGeofence;
    }

    public ConnectionMode getConnectionMode() {
        return this.connectionMode;
    }

    public WifiNetwork getNetwork() {
        return this.network;
    }

    public boolean shouldCreateGeofence() {
        return this.createGeofence;
    }

    @Override
    public String toString() {
        // Only the network is included in the text; the mode and the geofence flag are left out.
        return "Pending connection request info: " + network.toString();
    }
}
