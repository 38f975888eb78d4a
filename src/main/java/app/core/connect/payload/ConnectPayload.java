package app.core.connect.payload;

import app.connect.ConnectionState;
import app.connect.Credentials;
import app.core.model.ConnectionMode;

/**
 * Payload of the login path (pre-auth, Themis status, captcha, login): credentials and the AmIOn
 * result that led there.
 */
public class ConnectPayload extends PayloadBase {
    private Credentials credentials;
    private final PreAuthInfo amIOnResult;

    public ConnectPayload(ConnectionMode connectionMode, ConnectionState network, PreAuthInfo amIOnResult) {
        super(connectionMode, network);
        this.amIOnResult = amIOnResult;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public PreAuthInfo getAmIOnResult() {
        return amIOnResult;
    }
}
