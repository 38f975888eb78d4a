package app.core.connect.payload;

import app.connect.ConnectionState;
import app.connect.Credentials;
import app.core.model.ConnectionMode;

/**
 * Payload of a connect request: the network to join and the credentials to join it with.
 */
public class ConnectRequestPayload extends NetworkEventPayload {
    private final Credentials credentials;

    public ConnectRequestPayload(ConnectionMode connectionMode, ConnectionState network, Credentials credentials) {
        super(connectionMode, network);
        this.credentials = credentials;
    }

    public Credentials getCredentials() {
        return credentials;
    }
}
