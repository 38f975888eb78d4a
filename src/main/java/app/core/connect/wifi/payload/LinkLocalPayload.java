package app.core.connect.wifi.payload;

import app.core.connect.payload.PayloadBase;
import app.core.model.ConnectionMode;
import app.wifi.connection.WifiNetwork;

/**
 * Payload of LinkLocalEvent: the network that got only a link-local address.
 */
public class LinkLocalPayload extends PayloadBase {
    public LinkLocalPayload(ConnectionMode connectionMode, WifiNetwork network) {
        super(connectionMode, network);
    }

    public WifiNetwork getWifiNetwork() {
        return (WifiNetwork) getNetwork();
    }
}
