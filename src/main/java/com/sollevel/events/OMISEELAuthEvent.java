package com.sollevel.events;

/** Outcome of an ISEEL authentication with the NAI and password it used. */
public class OMISEELAuthEvent extends OMEvent {
    private final String naiString;
    private final String password;
    private final boolean success;

    public OMISEELAuthEvent(String naiString, String password, boolean success) {
        this.naiString = naiString;
        this.password = password;
        this.success = success;
    }

    public String getNaiString() {
        return naiString;
    }

    public String getPassword() {
        return password;
    }

    public boolean isSuccess() {
        return success;
    }
}
