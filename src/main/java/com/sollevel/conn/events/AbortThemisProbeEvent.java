package com.sollevel.conn.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Ends a running Themis probe.
 */
public class AbortThemisProbeEvent extends StateMachineEvent {
    public AbortThemisProbeEvent() {
        super("AbortThemisProbeEvent");
    }
}
