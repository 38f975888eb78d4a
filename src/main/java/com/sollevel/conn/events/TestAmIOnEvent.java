/*
 * Asks for the AmIOn test on the given URLs. The mode, network and URLs go into a
 * ConnectionPayload, and the non-portal vicinity and auth service setters write into that payload
 * as well.
 */
package com.sollevel.conn.events;

import app.core.connect.payload.ConnectionPayload;
import app.core.model.ConnectionMode;
import app.core.util.AmIOnUrl;
import app.policy.TimeoutPolicy;
import app.wifi.connection.WifiNetwork;
import inflight.policy.AuthService;
import java.util.List;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Run the AmIOn test on the given URLs.
 */
public class TestAmIOnEvent extends StateMachineEvent {
    public TestAmIOnEvent(List<AmIOnUrl> urls, ConnectionMode connectionMode, WifiNetwork network) {
        super("TestAmIOnEvent");
        payload = new ConnectionPayload(urls, connectionMode, network, false);
    }

    /**
     * Unlike the payload settings, the auto-redirect flag and the timeout policy are kept on the
     * event itself, so a state that reads only the payload does not see them.
     */
    private boolean autoRedirectEnabled;
    private TimeoutPolicy.TimeoutConfig timeoutPolicy;

    public void setAutoRedirectEnabled(boolean enabled) {
        autoRedirectEnabled = enabled;
    }

    public void setTimeoutPolicy(TimeoutPolicy.TimeoutConfig config) {
        timeoutPolicy = config;
    }

    public void setNonPortalVicinity(double vicinity) {
        ((ConnectionPayload) payload).setNonPortalVicinity(vicinity);
    }

    public void setAuthService(AuthService authService) {
        ((ConnectionPayload) payload).setAuthService(authService);
    }
}
