/*
 * Result event pairing a WifiNetwork with the themisStatusFound flag. Both fields are final and
 * set together in the constructor, and both are returned unchanged.
 */
package com.sollevel.events;

import app.wifi.connection.WifiNetwork;

public class OMFindThemisStatusResultEvent extends OMEvent{

    public OMFindThemisStatusResultEvent(WifiNetwork network, boolean themisStatusFound){
        this.network = network;
        this.themisStatusFound = themisStatusFound;
    }

    public WifiNetwork getNetwork() {
        return network;
    }

    public boolean isThemisStatusFound(){
        return themisStatusFound;
    }

    protected final WifiNetwork network;
    protected final boolean themisStatusFound;
}
