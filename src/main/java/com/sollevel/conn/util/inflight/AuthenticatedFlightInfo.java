/*
 * Base for flight-info types; holds the authentication method, set once by subclasses through the
 * package-private constructor.
 */
package com.sollevel.conn.util.inflight;

public abstract class AuthenticatedFlightInfo {
    
    public String getAuthenticationMethod() {
        return mAuthMethod;
    }

    private final String mAuthMethod;

    AuthenticatedFlightInfo(String authMethod) {
        mAuthMethod = authMethod;
    }

}
