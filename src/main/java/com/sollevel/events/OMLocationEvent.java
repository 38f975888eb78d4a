package com.sollevel.events;

/** A location fix: latitude and longitude as decimal strings, and the fix time (ms). */
public class OMLocationEvent extends OMEvent {
    private final String lat;
    private final String lng;
    private final long lastLocationTime;

    public OMLocationEvent(String lat, String lng, long lastLocationTime) {
        this.lat = lat;
        this.lng = lng;
        this.lastLocationTime = lastLocationTime;
    }

    public String getLat() {
        return lat;
    }

    public String getLong() {
        return lng;
    }

    public long getLastLocationTime() {
        return lastLocationTime;
    }
}
