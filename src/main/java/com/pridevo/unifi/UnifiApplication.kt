/*
 * Runs process-wide start-up. It applies the stored locale, initializes networking, analytics,
 * travel login and the database, runs the version and suspension checks, and creates the default
 * notification channel. It also registers lifecycle callbacks that rerun the version check on
 * every activity resume. They also count started activities to broadcast app visibility on the
 * EventBus.
 */
package com.pridevo.unifi

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import android.os.Bundle
import app.connectivity.bus.EventBus
import com.pridevo.unifi.db.AppDatabase
import com.pridevo.unifi.travel.AccountSuspensionChecker
import com.pridevo.unifi.travel.IPassInitializer
import com.pridevo.unifi.utils.LocaleUtils
import com.pridevo.unifi.version.VersionChecker
import com.sollevel.events.AppVisibilityEvent

class UnifiApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        // Applied first, so strings resolved later in this method, such as the channel name, use
        // the chosen locale.
        LocaleUtils.updateLocale(this)

        NetworkClient.initialize(this)

        AnalyticsTracker.initialize(this)

        IPassInitializer.initialize(this)

        // Called to create the database singleton early; the returned instance is not kept.
        AppDatabase.getInstance(this)

        VersionChecker.perform(applicationContext)

        AccountSuspensionChecker.perform(applicationContext)

        createDefaultNotificationChannel()

        registerActivityCallbacks()
    }

    private fun registerActivityCallbacks() {
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            // Count of activities that have started but not yet stopped; lifecycle callbacks
            // arrive on the main thread.
            private var started = 0

            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityResumed(activity: Activity) {
                VersionChecker.perform(applicationContext)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            }

            override fun onActivityDestroyed(activity: Activity) {
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityStopped(activity: Activity) {
                // Going from 1 to 0 means the last visible activity stopped: a count of 1 drops to
                // 0 and false is broadcast.
                if (--started == 0) EventBus.getInstance().broadcast(AppVisibilityEvent(false))
            }

            override fun onActivityStarted(activity: Activity) {
                // Post-increment compares the old value, so only the step from 0 to 1 broadcasts
                // true. When switching from one activity to the next, the new one starts before
                // the old one stops, so the count stays above 0.
                if (started++ == 0) EventBus.getInstance().broadcast(AppVisibilityEvent(true))
            }
        })
    }

    private fun createDefaultNotificationChannel() {
        val notificationManager: NotificationManager? =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager?
        if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notifications must use the channel id "default" to land here; creating a channel
            // that already exists only updates its name.
            val channel = NotificationChannel(
                "default", // default channel
                getString(R.string.app_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.lightColor = getColor(R.color.colorPrimary)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

            notificationManager.createNotificationChannel(channel)
        }
    }
}
