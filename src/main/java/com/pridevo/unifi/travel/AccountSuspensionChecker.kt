/*
 * Checks the stored travel account's status with the server and publishes whether it is suspended.
 * Without a travel username no request is made and nothing is posted. A 406 reply posts true,
 * drops the username and suspends the connection SDK; any other reply code or a network failure
 * posts false.
 */
package com.pridevo.unifi.travel

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.network.AppServices
import app.network.ConnectionException
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.pridevo.unifi.NetworkClient
import com.pridevo.unifi.preferences.AppPreferences
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException

object AccountSuspensionChecker {
    /**
     * Written with postValue, which may be called from any thread and delivers the latest value on
     * the main thread.
     */
    private val accountSuspendedLiveData = MutableLiveData<Boolean>()

    fun getAccountSuspendedLiveData(): LiveData<Boolean> = accountSuspendedLiveData

    @JvmStatic
    fun perform(appContext: Context) {
        val travelUsername = AppPreferences.getTravelUsername(appContext)
        if (!travelUsername.isNullOrEmpty()) {
            val callback = object : Callback<Void> {
                override fun onFailure(call: Call<Void>, t: Throwable) {
                    Log.e("App", "Network error while requesting /travel/status", t)
                    accountSuspendedLiveData.postValue(false)
                }

                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    // Only 406 counts as suspended; for example 200, 404 or 500 all post false.
                    if (response.code() == 406) {
                        accountSuspendedLiveData.postValue(true)
                        // Suspended: clear the stored travel login
                        AppPreferences.setTravelUsername(appContext, null)

                        // A ConnectionException from the SDK is only recorded; the LiveData
                        // already holds true and the username stays cleared.
                        try {
                            AppServices.suspend()
                        } catch (e: ConnectionException) {
                            FirebaseCrashlytics.getInstance().recordException(e)
                        }
                    } else {
                        accountSuspendedLiveData.postValue(false)
                    }
                }

            }
            try {
                NetworkClient.main.getTravelStatus(travelUsername).enqueue(callback)
            } catch (e: IOException) {
                Log.e("App", "Network error while requesting /travel/status", e)
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }
}
