/*
 * Event carrying a NetworkList and an int no-connect reason code, both final and set in the
 * constructor; getNetworkList returns the same list object, not a copy.
 */
package com.sollevel.events;

import app.core.networklist.NetworkList;

public class OMNetworksProcessedEvent extends OMEvent {

    public OMNetworksProcessedEvent(NetworkList list, int noConnectReason) {
        this.networkList = list;
        this.noConnectReason= noConnectReason;
    }
    
    public NetworkList getNetworkList() {
        return networkList;
    }

    public int getNoConnectReason() {
        return noConnectReason;
    }

    final protected int noConnectReason;
    final protected NetworkList networkList;
}
