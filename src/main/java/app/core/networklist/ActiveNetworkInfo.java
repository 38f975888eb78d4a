/*
 * Immutable snapshot of the active Wi-Fi network. NetworkFetcher's tracker builds a new one from
 * each Wi-Fi connection progress event rather than updating an old one.
 */
package app.core.networklist;

import app.core.model.ConnectionMode;
import app.wifi.connection.WifiNetwork;

/** The Wi-Fi network the engine is on, how the connection was started and its last status. */
public class ActiveNetworkInfo {

    private final WifiNetwork network;
    private final ConnectionMode connectionMode;
    /**
     * Status code of that event, stored as given.
     */
    private final int statusCode;
    /**
     * Untyped event extras, passed through as given; callers must know the type to cast to.
     */
    private final Object extras;

    public ActiveNetworkInfo(WifiNetwork network, ConnectionMode connectionMode, int statusCode, Object extras) {
        this.network = network;
        this.connectionMode = connectionMode;
        this.statusCode = statusCode;
        this.extras = extras;
    }

    public WifiNetwork getNetwork() {
        return network;
    }

    public ConnectionMode getConnectionMode() {
        return connectionMode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Object getExtras() {
        return extras;
    }
}
