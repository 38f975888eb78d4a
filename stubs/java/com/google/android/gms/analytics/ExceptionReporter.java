// Stand-in for Google Analytics (com.google.android.gms:play-services-analytics), which needs
// Google Play services on the device: same names and signatures as the parts this code uses.
// Hits are kept in memory and logged; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

/** Records an uncaught exception as an exception hit, then hands it to the previous handler. */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler previous;
    private ExceptionParser parser;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler previous, Context context) {
        this.tracker = tracker;
        this.previous = previous;
    }

    public void setExceptionParser(ExceptionParser parser) {
        this.parser = parser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        String description = parser != null ? parser.getDescription(thread.getName(), e) : String.valueOf(e);
        java.util.Map<String, String> hit = new java.util.HashMap<>();
        hit.put("&t", "exception");
        hit.put("&exd", description);
        hit.put("&exf", "1");
        tracker.send(hit);
        if (previous != null) previous.uncaughtException(thread, e);
    }
}
