package com.sollevel.osplugin.location.geofence;

/**
 * A point of interest's Wi-Fi network: the SSID to prefer while inside its geofence, its weight
 * against other such networks, and how often auto-connect has tried it.
 */
public class PoiItem {
    private final String ssid;
    private final int weight;
    private int attempts = 0;

    public PoiItem(String ssid, int weight) {
        this.ssid = ssid;
        this.weight = weight;
    }

    public String getSsid() {
        return ssid;
    }

    public int getWeight() {
        return weight;
    }

    public synchronized int getAttempts() {
        return attempts;
    }

    public synchronized void incrementAttempts() {
        attempts++;
    }

    @Override
    public String toString() {
        return ssid + " weight=" + weight + " attempts=" + attempts;
    }
}
