/*
 * Counts each event handed to handleEvent as one THEMIS-category hit named after the event's
 * simple class name, with no label and a value of 1.
 */
package app.analytics.handlers;

import android.content.Context;

import analytics.AnalyticsCategory;
import analytics.AnalyticsTracker;

import com.sollevel.events.OMEvent;

/** Sends the Themis (hotspot database) responses and probes as hits. */
public class ThemisEventHandler {
    private static ThemisEventHandler instance;
    private final AnalyticsTracker tracker;

    private ThemisEventHandler(AnalyticsTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * Only the first call's tracker is kept; later calls get the same handler, whatever they pass.
     */
    public static synchronized ThemisEventHandler getInstance(Context context, AnalyticsTracker tracker) {
        if (instance == null)
            instance = new ThemisEventHandler(tracker);
        return instance;
    }

    public void handleEvent(OMEvent event) {
        tracker.sendEvent(AnalyticsCategory.THEMIS.name(), event.getClass().getSimpleName(), null, 1L);
    }
}
