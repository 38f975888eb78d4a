// Stand-in for Google Analytics (com.google.android.gms:play-services-analytics), which needs
// Google Play services on the device: same names and signatures as the parts this code uses.
// Hits are kept in memory and logged; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final String trackingId;
    private final List<Map<String, String>> hits = new ArrayList<>();
    private String screenName;
    private boolean autoActivityTracking;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        autoActivityTracking = enabled;
    }

    /** Records the hit (with the current screen name) unless the app opted out. */
    public void send(Map<String, String> params) {
        if (analytics.getAppOptOut()) return;
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null) hit.put("&cd", screenName);
        hits.add(hit);
        Log.d("GAv4", trackingId + " " + hit);
    }

    /** The hits recorded so far. */
    public List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }
}
