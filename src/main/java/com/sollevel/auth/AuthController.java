/*
 * Declares the operations of an authentication controller: initialize and uninitialize, login with
 * AuthParams, logoff with a reason, and setters for credentials, session id, timeout seconds,
 * secure-login and retry flags, accumulators and TLS protocols.
 */
package com.sollevel.auth;

import app.core.accumulator.Accumulator;

public interface AuthController {
    void initialize();

    void uninitialize();

    void login(AuthParams authParams);

    void logoff(String reason);

    void setUserCreds(String username, String password, boolean isSSOEnabled);

    void setSessionId(String sessionId);

    void setAuthTimeout(int secs);

    void setAllowedInSecureLogin(boolean allowed);

    void setAuthRetryEnabled(boolean enabled);

    void setAccumulator(Accumulator accumulator);

    void setConnectionFlowAccumulator(Accumulator connFlowAccumulator);

    void setTLSProtocols(String[] tlsProtocols);
}
