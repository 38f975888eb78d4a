package app.core.connect.payload;

import app.connect.ConnectionState;
import app.connect.status.QoeInfo;
import app.core.model.AccessType;
import app.core.model.ConnectionMode;
import app.core.model.LoginResult;

/**
 * Payload of WifiConnectedEvent: the status code, how the connection was proven (login or AmIOn)
 * and the QoE information reported with it.
 */
public class WifiConnectedPayload extends LoginPayload {
    private final LoginResult result;
    private final QoeInfo qoeInfo;

    public WifiConnectedPayload(int code, ConnectionMode connectionMode, AccessType accessType,
                                ConnectionState network, LoginResult result, QoeInfo qoeInfo) {
        super(code, accessType, connectionMode, network, false);
        this.result = result;
        this.qoeInfo = qoeInfo;
    }

    public LoginResult getResult() { return result; }

    public QoeInfo getQoeInfo() { return qoeInfo; }
}
