// Stand-in for Google Analytics (com.google.android.gms:play-services-analytics), which needs
// Google Play services on the device: same names and signatures as the parts this code uses.
// Hits are kept in memory and logged; nothing is sent anywhere.
package com.google.android.gms.analytics;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable t);
}
