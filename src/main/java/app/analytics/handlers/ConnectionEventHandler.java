/*
 * Forwards each event given to handleEvent as one CONNECTION-category hit, with the event's simple
 * class name as the action, no label and a value of 1.
 */
package app.analytics.handlers;

import android.content.Context;

import analytics.AnalyticsCategory;
import analytics.AnalyticsTracker;

import com.sollevel.events.OMEvent;

/** Sends the engine's connection analytics events (and preferred-network changes) as hits. */
public class ConnectionEventHandler {
    private static ConnectionEventHandler instance;
    private final AnalyticsTracker tracker;

    private ConnectionEventHandler(AnalyticsTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * The first call fixes the tracker; later calls return that same handler, whatever they pass.
     */
    public static synchronized ConnectionEventHandler getInstance(Context context, AnalyticsTracker tracker) {
        if (instance == null)
            instance = new ConnectionEventHandler(tracker);
        return instance;
    }

    public void handleEvent(OMEvent event) {
        tracker.sendEvent(AnalyticsCategory.CONNECTION.name(), event.getClass().getSimpleName(), null, 1L);
    }
}
