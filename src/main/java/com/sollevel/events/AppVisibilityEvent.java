package com.sollevel.events;

/** The app moved to the foreground or the background. */
public class AppVisibilityEvent extends OMEvent {
    private final boolean inForeground;

    public AppVisibilityEvent(boolean inForeground) {
        this.inForeground = inForeground;
    }

    public boolean isInForeground() {
        return inForeground;
    }
}
