package com.pridevo.unifi

import android.content.Context
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker

/**
 * Holds one tracker for the whole process. Call initialize before track or trackEvent.
 */
internal object AnalyticsTracker {

    /**
     * Reading this before initialize throws UninitializedPropertyAccessException.
     */
    private lateinit var tracker: Tracker

    fun initialize(context: Context) {
        tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker)
    }

    /**
     * Passes a screen view event to Google Analytics.
     *
     * @param screenName - name of the currently shown screen
     */
    fun track(screenName: String) {
        tracker.run {
            // The screen name stays set on the tracker, so later hits from it carry this name too.
            setScreenName(screenName)
            send(HitBuilders.ScreenViewBuilder().build())
        }
    }

    /**
     * Fires a Google Analytics event.
     * @param action The event's action
     * @param category The event's category
     */
    fun trackEvent(action: String, category: String) {
        tracker.send(HitBuilders.EventBuilder()
            .setAction(action)
            .setCategory(category)
            .build())
    }
}
