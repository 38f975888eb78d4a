/*
 * Reports how a login ended. The result code, the auth method and whether the credentials came
 * through the API are fixed at construction; the inflight service is set afterwards and stays null
 * until then. The connection mode and network are held by the base payload.
 */
package app.core.connect.payload;

import app.connect.ConnectionState;
import app.core.model.AccessType;
import app.core.model.ConnectionMode;
import inflight.policy.AuthService;

/**
 * Payload of the login results (success, failure, connected): the auth method used, the result
 * code, and the inflight service that was in use.
 */
public class LoginPayload extends PayloadBase {
    private final AccessType authMethod;
    private final int loginResult;
    private final boolean credentialsFromApi;
    private AuthService inflightService;

    /**
     * The arguments come in a different order from the fields: result code first, then method,
     * mode, network and the API flag.
     */
    public LoginPayload(int loginResult, AccessType authMethod, ConnectionMode connectionMode,
                        ConnectionState network, boolean credentialsFromApi) {
        super(connectionMode, network);
        this.loginResult = loginResult;
        this.authMethod = authMethod;
        this.credentialsFromApi = credentialsFromApi;
    }

    public AccessType getAuthMethod() {
        return authMethod;
    }

    public int getLoginResult() {
        return loginResult;
    }

    public boolean isCredentialsFromApi() {
        return credentialsFromApi;
    }

    public AuthService getInflightService() {
        return inflightService;
    }

    public void setInflightService(AuthService inflightService) {
        this.inflightService = inflightService;
    }
}
