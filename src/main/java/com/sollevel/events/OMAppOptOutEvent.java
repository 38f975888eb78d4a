package com.sollevel.events;

/** Whether analytics reporting is opted out (the OS connectivity receiver sets it on mobile data). */
public class OMAppOptOutEvent extends OMEvent {
    private final boolean appOptOut;

    public OMAppOptOutEvent(boolean appOptOut) {
        this.appOptOut = appOptOut;
    }

    public boolean getAppOptOut() {
        return appOptOut;
    }
}
