/*
 * Root of a Gson-parsed reply; its JSON key Android maps to android.
 */
package com.pridevo.unifi.domain

import com.google.gson.annotations.SerializedName

class ResponseVersions {

    @SerializedName("Android")
    lateinit var android: AndroidVersions
}
