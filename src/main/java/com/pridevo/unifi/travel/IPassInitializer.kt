/*
 * Starts the connection SDK with the app's key and, for users with travel activated, turns on
 * auto-connect and starts ConnectionService unless the SDK reports suspension.
 */
package com.pridevo.unifi.travel

import android.content.Context
import android.content.Intent
import android.util.Log
import app.network.AppServices
import app.network.ConnectionException
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.pridevo.unifi.R
import com.pridevo.unifi.preferences.AppPreferences
import com.pridevo.unifi.service.ConnectionService

object IPassInitializer {

    /**
     * Returns the SDK's result, or false when it throws ConnectionException.
     */
    fun enableAutoConnect(): Boolean {
        try {
            return AppServices.getConnectionManager().enableAutoConnect(true)
        } catch (e: ConnectionException) {
            Log.e("IPass", "Could not enable auto connect", e)
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return false
    }

    fun initialize(context: Context) {
        try {
            AppServices.initialize(context.getString(R.string.i_pass_sdk_key), context)
            if (AppPreferences.isTravelActivated(context)) {
                // The Boolean result is not checked; the service start below happens either way.
                enableAutoConnect()
                if (!AppServices.isSuspended()) {
                    context.startService(Intent(context, ConnectionService::class.java))
                }
            }
        } catch (e: Exception) {
            // Any exception here is logged and recorded, and the remaining steps are skipped.
            Log.e("APP", "Unable to initialize SolleVel", e)
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
}
