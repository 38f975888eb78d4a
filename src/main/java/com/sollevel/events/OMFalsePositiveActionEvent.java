/*
 * Connection analytics event exposing a false-positive action, ADD or REMOVE, with a MAC address,
 * profile id, SSID, and latitude and longitude held as strings, each read through a getter.
 */
package com.sollevel.events;

public class OMFalsePositiveActionEvent extends OMConnectionAnalyticsBaseEvent {

    public enum FalsePositiveAction {ADD, REMOVE}

    public FalsePositiveAction getAction() {
        return action;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getSsid() {
        return ssid;
    }

    public String getmLat() {
        return mLat;
    }

    public String getmLon() {
        return mLon;
    }

    private FalsePositiveAction action;
    private String macAddress;
    private String profileId;
    private String ssid;
    private String mLat;
    private String mLon;
}
