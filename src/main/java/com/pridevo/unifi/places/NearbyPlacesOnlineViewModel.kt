/*
 * Asks the server for access points near currentLocation and passes along the type and category
 * filters, plus the favorite ids in favorites-only mode. The result is exposed as a Resource.
 * Reading places triggers the first load, so currentLocation must be assigned before that read, or
 * the lateinit access throws. Each loadPoints sets loading and enqueues a Retrofit call, and its
 * callback sets success or one of several error codes.
 */
package com.pridevo.unifi.places

import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.pridevo.unifi.UnifiRepository
import com.pridevo.unifi.NetworkClient
import com.pridevo.unifi.domain.AccessPoint
import com.pridevo.unifi.utils.Resource
import com.pridevo.unifi.utils.singleArgViewModelFactory
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NearbyPlacesOnlineViewModel(accessPointRepo: UnifiRepository) : NearbyPlacesBaseViewModel(accessPointRepo) {
    private val placesData = MutableLiveData<Resource<List<AccessPoint>>>()

    // loads the points on first access
    val places: LiveData<Resource<List<AccessPoint>>>
        get() {
            // The value is null only before the first load; once loading is set, later reads
            // return the LiveData without a new request.
            if (placesData.value == null) {
                loadPoints()
            }
            return placesData
        }

    lateinit var currentLocation: Location

    val favoriteIds: LiveData<List<String>>

    init {
        favoriteIds = accessPointRepo.favoriteIds
    }

    override fun loadPoints() {
        placesData.value = Resource.loading()
        NetworkClient.main.getNearbyPoints(
            currentLocation.latitude,
            currentLocation.longitude,
            filterType,
            filterCategory,
            if (favoritesOnly) favoriteIds.value else null).enqueue(object : Callback<List<AccessPoint>> {
            override fun onResponse(call: Call<List<AccessPoint>>, response: Response<List<AccessPoint>>) {
                if (response.isSuccessful) {
                    val points = response.body()
                    // A null body and an empty list are treated alike, with a different error code
                    // from an unsuccessful response.
                    if (points != null && points.isNotEmpty()) {
                        placesData.value = Resource.success(points)
                    } else {
                        placesData.value = Resource.error(2)
                    }
                } else {
                    placesData.value = Resource.error(1)
                }
            }

            override fun onFailure(call: Call<List<AccessPoint>>, error: Throwable) {
                // A cancelled call leaves the current value untouched.
                if (call.isCanceled) return
                placesData.value = Resource.error(3)
            }
        })
    }

    companion object {
        val FACTORY = singleArgViewModelFactory(::NearbyPlacesOnlineViewModel)
    }
}
