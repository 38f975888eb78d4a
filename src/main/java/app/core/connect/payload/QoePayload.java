/*
 * Immutable payload that holds a login status code and auth method alongside the connection mode
 * and network kept by PayloadBase.
 */
package app.core.connect.payload;

import app.connect.ConnectionState;
import app.core.model.AccessType;
import app.core.model.ConnectionMode;

/**
 * Payload of QoECheckEvent: the login status code to report once the check is done.
 */
public class QoePayload extends PayloadBase {
    /**
     * Status code to report when the check ends, stored as given with no range check.
     */
    private final int connectionStatus;
    private final AccessType authMethod;

    public QoePayload(int connectionStatus, AccessType authMethod, ConnectionMode connectionMode, ConnectionState network) {
        super(connectionMode, network);
        this.connectionStatus = connectionStatus;
        this.authMethod = authMethod;
    }

    public int getConnectionStatus() {
        return connectionStatus;
    }

    public AccessType getAuthMethod() {
        return authMethod;
    }
}
