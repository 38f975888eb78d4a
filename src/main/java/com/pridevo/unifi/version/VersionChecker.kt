/*
 * Asks the server for the published app versions and compares their build numbers with the
 * installed versionCode, posting a VersionInfo to a LiveData. perform throttles calls to one per
 * ten-second window, records the time before the request, reads the installed version and enqueues
 * the request; the callback hands the Android list to notifyUpdate. A network failure posts an
 * update-free VersionInfo, while a reply without a body or Android section posts nothing.
 */
package com.pridevo.unifi.version

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.pridevo.unifi.NetworkClient
import com.pridevo.unifi.domain.AndroidVersions
import com.pridevo.unifi.domain.ResponseVersions
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Date

object VersionChecker {
    private val newVersionLiveData = MutableLiveData<VersionInfo>()

    fun getNewVersionLiveData(): LiveData<VersionInfo> = newVersionLiveData


    /**
     * Due on the first call or once more than 10 whole seconds have passed: 10,900 ms gives 10
     * (integer division), not due; 11,000 ms gives 11, due.
     */
    private fun isCheckDue(currentDate: Date): Boolean {
        lastCheckTime?.let { lastCheckTime ->
            val secondsSinceLastCheck = (currentDate.time - lastCheckTime.time) / 1000
            if (secondsSinceLastCheck <= 10) {
                return false
            }
        }
        return true
    }

    /**
     * Performs check for new app version
     */
    @JvmStatic
    fun perform(appContext: Context) {
        val currentDate = Date()
        if (isCheckDue(currentDate)) {
            // Set before the request, so a failed or slow request still blocks repeats within the
            // window.
            lastCheckTime = currentDate
            checkInstalledVersion(appContext)
        }
    }

    private var lastCheckTime: Date? = null


    /**
     * Checks versions
     */
    private fun checkInstalledVersion(context: Context) {
        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val versionCode: Int = pInfo.versionCode

            requestVersions(versionCode)
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("NewVersionCheck", "Package name can't be fetched", e)
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    private fun requestVersions(versionCode: Int) {
        NetworkClient.main.getVersions()
            .enqueue(VersionCheckCallback(versionCode))
    }

    internal fun notifyUpdate(versions: AndroidVersions, versionCode: Int) {
        // Only versions newer than the installed build count: installed 13 with builds 12
        // (mandatory) and 14 (optional) gives update true, mandatory false.
        var thereUpdate = false
        var mandatory = false
        versions.versions.forEach {
            if (it.buildNumber > versionCode) {
                thereUpdate = true
                if (it.mandatory) {
                    mandatory = true
                }
            }
        }
        newVersionLiveData.postValue(VersionInfo(thereUpdate, mandatory,
            "https://play.google.com/store/apps/details?id=com.pridevo.unifi&hl=en",
            "com.android.vending"))
    }

    private class VersionCheckCallback(val versionCode: Int) : Callback<ResponseVersions> {

        override fun onFailure(call: Call<ResponseVersions>, t: Throwable) {
            newVersionLiveData.postValue(VersionInfo(false))
        }

        override fun onResponse(
            call: Call<ResponseVersions>,
            response: Response<ResponseVersions>,
        ) {
            response.body()?.android?.let {
                notifyUpdate(it, versionCode)
            }
        }
    }
}
