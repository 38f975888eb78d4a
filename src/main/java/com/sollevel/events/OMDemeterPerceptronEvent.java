/*
 * Event carrying a DemeterEventType, a list of Wi-Fi networks, current and base session ids and an
 * int no-connect reason code, each set in the constructor and returned by a getter.
 */
package com.sollevel.events;

import app.wifi.connection.WifiNetwork;

import com.sollevel.demeter.DemeterEventType;

import java.util.List;

public class OMDemeterPerceptronEvent extends OMEvent {

    public OMDemeterPerceptronEvent(DemeterEventType type, List<WifiNetwork> network,
                                    double timeInMs, String currentSessionId,String baseSessionId,
                                    int noConnectReason){
        this.eventType = type;
        // The list is stored by reference, so getWifiNetworkList returns the caller's own list and
        // later changes to it show through.
        this.wifiNetworkList = network;
        this.currentSessionId = currentSessionId;
        this.baseSessionId = baseSessionId;
        // The reason code is passed through as a plain int, with no range check.
        this.noConnectReason = noConnectReason;
    }

    public String getBaseSessionId() {
        return baseSessionId;
    }

    public String getCurrentSessionId() {
        return currentSessionId;
    }

    public DemeterEventType getEventType() {
        return eventType;
    }

    public int getNoConnectReason() {
        return noConnectReason;
    }

    public List<WifiNetwork> getWifiNetworkList() {
        return wifiNetworkList;
    }

    private String currentSessionId;
    private String baseSessionId;
    private DemeterEventType eventType;
    private List<WifiNetwork> wifiNetworkList;
    private int noConnectReason;

}
