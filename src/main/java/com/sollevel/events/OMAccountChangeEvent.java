/*
 * Account event carrying the ConnectFlags supplied at construction; getAccountChangeParams returns
 * that same object, and no setter replaces it.
 */
package com.sollevel.events;

import app.connectivity.profile.ConnectFlags;

public class OMAccountChangeEvent extends OMAccountEvent {
    private ConnectFlags accountChangeParams;

    public OMAccountChangeEvent(ConnectFlags accountChangeParams) {
        this.accountChangeParams = accountChangeParams;
    }

    public ConnectFlags getAccountChangeParams() {
        return accountChangeParams;
    }
}
