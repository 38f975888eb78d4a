package app.core.connect.payload;

import app.connect.ConnectionState;
import app.core.model.ConnectionMode;

import com.sollevel.statemachine.State;

/**
 * Base of the connection payloads: the network an event is about and the mode of the attempt.
 */
public class PayloadBase extends State {
    private final ConnectionMode connectionMode;
    private final ConnectionState network;

    public PayloadBase(ConnectionMode connectionMode, ConnectionState network) {
        this.connectionMode = connectionMode;
        this.network = network;
    }

    public ConnectionState getNetwork() {
        return network;
    }

    public ConnectionMode getConnectionMode() {
        return connectionMode;
    }
}
