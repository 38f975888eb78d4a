/*
 * Carries the connection mode, network and AmIOn result of a pre-auth event up to ConnectPayload
 * unchanged.
 */
package app.core.connect.payload;

import app.connect.ConnectionState;
import app.core.model.ConnectionMode;

/**
 * Payload of PreAuthEvent.
 */
public class PreAuthPayload extends ConnectPayload {
    public PreAuthPayload(ConnectionMode connectionMode, ConnectionState network, PreAuthInfo amIOnResult) {
        super(connectionMode, network, amIOnResult);
    }
}
