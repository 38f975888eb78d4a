package com.pridevo.unifi.domain

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * Details of a place from the `places` endpoint. It travels between screens as a Parcelable that
 * holds its own JSON.
 */
class PlaceDetails : Parcelable {
    val photos: List<Photo>? = null

    val internationalPhoneNumber: String? = null

    val website: String? = null

    val rating: Float = 0f

    val openingHours: OpeningHours? = null

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(Gson().toJson(this))
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<PlaceDetails> {
        override fun createFromParcel(parcel: Parcel): PlaceDetails = Gson().fromJson(parcel.readString(), PlaceDetails::class.java)

        override fun newArray(size: Int): Array<PlaceDetails?> = arrayOfNulls(size)
    }
}
