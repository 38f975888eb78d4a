package com.sollevel.events;

import app.connectivity.profile.ConnectFlags;

public class OMAccountChangeEvent extends OMAccountEvent {
    /**
     * Connect flags for the account change, read through getAccountChangeParams.
     */
    private ConnectFlags accountChangeParams;

    public ConnectFlags getAccountChangeParams() {
        return accountChangeParams;
    }
}
