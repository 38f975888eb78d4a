package com.sollevel.events;

/** Whether the connection machine is idle, so that a Themis probe may run. */
public class OMProbeEligibleEvent extends OMEvent {
    private final boolean eligible;

    public OMProbeEligibleEvent(boolean eligible) {
        this.eligible = eligible;
    }

}
