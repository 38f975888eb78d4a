package app.core.connect.payload;

import app.connect.ConnectionState;
import app.core.model.ConnectionMode;

/**
 * Payload of the connect/disconnect events; carries whether the network is to be disabled.
 */
public class NetworkEventPayload extends PayloadBase {
    private boolean disableNetwork;

    public NetworkEventPayload(ConnectionMode connectionMode, ConnectionState network) {
        super(connectionMode, network);
    }

    public boolean isDisableNetwork() {
        return disableNetwork;
    }

    public void setDisableNetwork(boolean disableNetwork) {
        this.disableNetwork = disableNetwork;
    }
}
