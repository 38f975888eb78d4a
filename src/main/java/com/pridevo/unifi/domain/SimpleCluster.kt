package com.pridevo.unifi.domain

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

/**
 * One marker of the `points` answer: a group of `size` access points around lat/lng, spanning
 * bounds; a group of one carries its access point as singleItem. isIPass marks a group of travel
 * (I_PASS) hotspots.
 */
class SimpleCluster {
    var lat = 0.0

    var lng = 0.0

    var size = 0

    var isIPass = false

    var bounds: LatLngBounds? = null

    lateinit var singleItem: AccessPoint

    val position: LatLng
        get() = LatLng(lat, lng)
}
