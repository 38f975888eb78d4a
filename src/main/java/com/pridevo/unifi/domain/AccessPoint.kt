/*
 * Models one access point as a Room row that also serves as a map cluster item and can be passed
 * through a Parcel. Position, title and snippet feed the clustering library, while type and
 * category pick the icon and placeholder images. The Parcel constructor and writeToParcel must
 * read and write the same fields in the same order.
 */
package com.pridevo.unifi.domain

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.NonNull
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem
import com.pridevo.unifi.R
import com.pridevo.unifi.preferences.AppConfig
import com.pridevo.unifi.utils.ListUtils
import kotlin.random.Random

@Entity
open class AccessPoint() : ClusterItem, Parcelable {

    /**
     * init sets this to a random number as text, so a new object has an id before any field is
     * assigned.
     */
    @PrimaryKey
    @NonNull
    var id: String

    // Its JVM getter is renamed so that getTitle() below can implement ClusterItem's.
    @get:JvmName("getTitleValue")
    var title: String? = null

    var city: String? = null

    var category: String? = null

    var address: String? = null

    @NonNull
    var type: String

    var lat = 0.0

    var lng = 0.0

    var countryId: String? = null

    var distance = 0.0

    var countryName: String? = null

    /**
     * Excluded from the table by Room and from serialization by transient; getPosition rebuilds it
     * on demand.
     */
    @Ignore
    @Transient
    private var cachedPosition: LatLng? = null

    /**
     * Reads fields in exactly the order writeToParcel writes them; a null id or type in the parcel
     * throws on the !! checks.
     */
    protected constructor(`in`: Parcel) : this() {
        id = `in`.readString()!!
        title = `in`.readString()
        city = `in`.readString()
        category = `in`.readString()
        address = `in`.readString()
        type = `in`.readString()!!
        lat = `in`.readDouble()
        lng = `in`.readDouble()
        countryId = `in`.readString()
        distance = `in`.readDouble()
        countryName = `in`.readString()
    }

    init {
        id = Random.nextDouble().toString()
        type = TYPE_UNIFI
    }

    /**
     * Builds the LatLng once and then reuses it, so lat and lng must be set before the first call.
     */
    override fun getPosition(): LatLng {
        if (cachedPosition == null) {
            cachedPosition = LatLng(lat, lng)
        }
        return cachedPosition!!
    }

    override fun getTitle(): String? = title

    override fun getSnippet(): String? = address

    /**
     * Type is compared case-insensitively, and the category's index in ACCESS_POINT_CATEGORIES
     * picks the variant. Any index other than 1 to 3 falls back to the plain icon, and any type
     * other than I_PASS or UNIFI, such as GOOGLE, gets the Google icon. For example, type "unifi"
     * with index 2 gives ic_type_unifi_airport.
     */
    fun getTypeDrawable(): Int {
        val index = ListUtils.indexOf(AppConfig.ACCESS_POINT_CATEGORIES, category)
        if (TYPE_I_PASS.equals(type, ignoreCase = true)) {
            return when (index) {
                0 -> R.drawable.ic_type_ipass
                1 -> R.drawable.ic_type_ipass_hotel
                2 -> R.drawable.ic_type_ipass_airport
                3 -> R.drawable.ic_type_ipass_restaurant
                else -> R.drawable.ic_type_ipass
            }
        }
        if (TYPE_UNIFI.equals(type, ignoreCase = true)) {
            return when (index) {
                0 -> R.drawable.ic_type_unifi
                1 -> R.drawable.ic_type_unifi_hotel
                2 -> R.drawable.ic_type_unifi_airport
                3 -> R.drawable.ic_type_unifi_restaurant
                else -> R.drawable.ic_type_unifi
            }
        }
        return R.drawable.ic_type_google
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(title)
        dest.writeString(city)
        dest.writeString(category)
        dest.writeString(address)
        dest.writeString(type)
        dest.writeDouble(lat)
        dest.writeDouble(lng)
        dest.writeString(countryId)
        dest.writeDouble(distance)
        dest.writeString(countryName)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        const val TYPE_I_PASS = "I_PASS"
        const val TYPE_UNIFI = "UNIFI"
        const val TYPE_GOOGLE = "GOOGLE"

        @JvmField
        val CREATOR: Parcelable.Creator<AccessPoint?> = object : Parcelable.Creator<AccessPoint?> {
            override fun createFromParcel(parcel: Parcel): AccessPoint? {
                return AccessPoint(parcel)
            }

            override fun newArray(size: Int): Array<AccessPoint?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * A null category returns the "other" placeholder without a lookup, as do index 0 and any
         * index outside 1 to 3.
         */
        fun getPlaceholderForCategory(category: String?): Int {
            if (category == null) {
                return R.drawable.ic_place_image_placeholder_other
            }
            val index = ListUtils.indexOf(AppConfig.ACCESS_POINT_CATEGORIES, category)
            return when (index) {
                0 -> R.drawable.ic_place_image_placeholder_other
                1 -> R.drawable.ic_place_image_placeholder_hotel
                2 -> R.drawable.ic_place_image_placeholder_airport
                3 -> R.drawable.ic_place_image_placeholder_restaurant
                else -> R.drawable.ic_place_image_placeholder_other
            }
        }
    }
}
