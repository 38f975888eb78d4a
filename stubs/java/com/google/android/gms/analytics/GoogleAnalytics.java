// Stand-in for Google Analytics (com.google.android.gms:play-services-analytics), which needs
// Google Play services on the device: same names and signatures as the parts this code uses.
// Hits are kept in memory and logged; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private boolean appOptOut;
    private int localDispatchPeriod = 1800;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /** A tracker configured from an XML resource (its settings are not read). */
    public Tracker newTracker(int configResId) {
        return new Tracker(this, "res:" + configResId);
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public boolean getAppOptOut() {
        return appOptOut;
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    public void setLocalDispatchPeriod(int seconds) {
        localDispatchPeriod = seconds;
    }

    public int getLocalDispatchPeriod() {
        return localDispatchPeriod;
    }

    /** Nothing is queued for sending, so there is nothing to flush. */
    public void dispatchLocalHits() {
    }
}
