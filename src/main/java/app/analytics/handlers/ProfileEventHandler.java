/*
 * Sends profile events as PROFILE-category hits that each also set one custom dimension, whose
 * value is read from AppSettings or ConfigManager when the hit is sent. The action is always the
 * event's simple class name and the value is always 1. The first getInstance call fixes the
 * Context and tracker for the whole process.
 */
package app.analytics.handlers;

import android.content.Context;

import analytics.AnalyticsCategory;
import analytics.AnalyticsTracker;
import analytics.CustomDimensionIndex;

import app.connectivity.profile.AppSettings;
import app.connectivity.profile.ConfigManager;

import com.sollevel.events.OMActivationEvent;
import com.sollevel.events.OMClientIDReceivedEvent;
import com.sollevel.events.OMEvent;

/**
 * Profile changes (activation, profile update/replace) go out with the profile id dimension, a
 * received client id with the client id dimension.
 */
public class ProfileEventHandler {
    private static ProfileEventHandler instance;
    private final Context context;
    private final AnalyticsTracker tracker;

    private ProfileEventHandler(Context context, AnalyticsTracker tracker) {
        this.context = context;
        this.tracker = tracker;
    }

    public static synchronized ProfileEventHandler getInstance(Context context, AnalyticsTracker tracker) {
        if (instance == null)
            instance = new ProfileEventHandler(context, tracker);
        return instance;
    }

    public void handleEvent(OMEvent event) {
        String action = event.getClass().getSimpleName();
        // A client id event is sent with the Client_ID dimension and no label. It then returns, so
        // it is not sent a second time with the profile id.
        if (event instanceof OMClientIDReceivedEvent) {
            tracker.sendCustomDimensionWithEvent(CustomDimensionIndex.Client_ID.index(),
                    AppSettings.getInstance(context).getClientID(), AnalyticsCategory.PROFILE.name(), action, null, 1L);
            return;
        }
        String label = null;
        if (event instanceof OMActivationEvent) {
            OMActivationEvent activation = (OMActivationEvent) event;
            // The label is the activation type followed by " ok" or " failed". For example, a
            // TOKEN activation with a true result gives "TOKEN ok".
            label = activation.getType() + (activation.getResult() ? " ok" : " failed");
        }
        // Every other event, activations included, carries the current profile id in the
        // Profile_ID dimension. The label stays null for anything that is not an activation.
        tracker.sendCustomDimensionWithEvent(CustomDimensionIndex.Profile_ID.index(),
                ConfigManager.getInstance(context).getProfileID(), AnalyticsCategory.PROFILE.name(), action, label, 1L);
    }
}
