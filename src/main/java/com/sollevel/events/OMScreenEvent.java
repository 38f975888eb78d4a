package com.sollevel.events;

/** The screen went on or off. */
public class OMScreenEvent extends OMEvent {
    private final boolean screenOn;

    public OMScreenEvent(boolean screenOn) {
        this.screenOn = screenOn;
    }

    public boolean isScreenOn() {
        return screenOn;
    }
}
