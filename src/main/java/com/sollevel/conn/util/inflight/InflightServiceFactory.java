package com.sollevel.conn.util.inflight;

import android.content.Context;

import app.core.model.AccessType;
import inflight.policy.AuthService;

public final class InflightServiceFactory {
    /**
     * Creates the inflight service for the given access type.
     * @param accessType the access type
     * @param authService the auth service config that went along with this {@code accessType}
     * @return inflight service instance, or null if the access type has no inflight service
     */
    public static InflightService createInflightServiceInstance(AccessType accessType, AuthService authService,
                                                                Context context) {
        // Null inputs return null rather than throwing.
        if (accessType == null || authService == null) {
            return null;
        }

        // FLT2 and GC share GogoInflightService. Any other access type returns null, so callers
        // must handle null.
        switch(accessType) {
            case FLT1:
                return new Flt1InflightService(authService, context);
                
            case FLT2:
            case GC:
                return new GogoInflightService(authService, context);
            default:
                return null;
        }
    }
}
