/*
 * Schedules another inflight service check after a failure. A ServiceCheckPayload holds the mode,
 * network, retry flag, wait interval, auth service and failure detail for the state that waits and
 * checks again.
 */
package com.sollevel.conn.events;

import app.connect.ConnectionState;
import app.connect.status.ServiceFailure;
import app.core.connect.payload.ServiceCheckPayload;
import app.core.model.ConnectionMode;
import inflight.policy.AuthService;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * The inflight service check failed: wait and check again after the interval.
 */
public class ServiceWaitEvent extends StateMachineEvent {
    public ServiceWaitEvent(ConnectionMode connectionMode, ConnectionState network, boolean retry, int interval,
                            AuthService authService, ServiceFailure failure) {
        super("ServiceWaitEvent");
        payload = new ServiceCheckPayload(connectionMode, network, retry, interval, authService, failure);
    }
}
