/*
 * Turns each SDK event handed to handleEvent into one analytics hit in the ACA category, using the
 * event's simple class name as the action and 1 as the value. The tracker from the first
 * getInstance call is used by every later caller.
 */
package app.analytics.handlers;

import analytics.AnalyticsCategory;
import analytics.AnalyticsTracker;

import com.sollevel.aca.OMAcaStateChangeEvent;
import com.sollevel.events.OMEvent;

/** Sends ACA (dynamic credential) state changes as hits, labelled with the change type. */
public class AcaEventHandler {
    private static AcaEventHandler instance;
    private final AnalyticsTracker tracker;

    private AcaEventHandler(AnalyticsTracker tracker) {
        this.tracker = tracker;
    }

    public static synchronized AcaEventHandler getInstance(AnalyticsTracker tracker) {
        if (instance == null)
            instance = new AcaEventHandler(tracker);
        return instance;
    }

    public void handleEvent(OMEvent event) {
        // Only an OMAcaStateChangeEvent gets a label, its change type turned into text by
        // String.valueOf; every other event is sent with a null label.
        String label = event instanceof OMAcaStateChangeEvent ? String.valueOf(((OMAcaStateChangeEvent) event).getChangeType()) : null;
        tracker.sendEvent(AnalyticsCategory.ACA.name(), event.getClass().getSimpleName(), label, 1L);
    }
}
