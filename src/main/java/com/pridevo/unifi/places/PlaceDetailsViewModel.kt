/*
 * Loads details for one access point, answering from a small in-memory cache keyed by access point
 * id before asking the server. Every request writes into the single details LiveData, and
 * loadPlaceDetails returns that same object to each caller. loadPlaceDetails cancels any request
 * still pending before starting a new one. The cancelled call's failure callback then returns
 * early, so a superseded request does not overwrite the newer result.
 */
package com.pridevo.unifi.places

import androidx.collection.LruCache
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.pridevo.unifi.UnifiRepository
import com.pridevo.unifi.NetworkClient
import com.pridevo.unifi.domain.AccessPoint
import com.pridevo.unifi.domain.PlaceDetails
import com.pridevo.unifi.utils.Resource
import com.pridevo.unifi.utils.singleArgViewModelFactory
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

open class PlaceDetailsViewModel(apRepo: UnifiRepository) : FavoriteViewModel(apRepo) {
    /**
     * Holds up to 10 entries and evicts the least recently used one when an 11th is added.
     */
    val placeCache = LruCache<String, PlaceDetails>(10)

    private lateinit var placeCall: Call<PlaceDetails>

    private val details = MutableLiveData<Resource<PlaceDetails?>>()

    /**
     * Requests the place details from the server
     *
     * @param accessPoint access point requesting details
     */
    private fun fetchPlaceDetails(accessPoint: AccessPoint) {
        details.value = Resource.loading()
        // Position is sent as one "lat,lng" string, e.g. lat 1.5 and lng 2.25 become "1.5,2.25".
        placeCall = NetworkClient.main.getPlaceDetails(accessPoint.lat.toString() + "," + accessPoint.lng,
                accessPoint.title, accessPoint.address, accessPoint.city)
        placeCall.enqueue(object : Callback<PlaceDetails> {
            override fun onResponse(call: Call<PlaceDetails>, response: Response<PlaceDetails>) {
                // This local shadows the details field, which is why the next lines reach the
                // field through this@PlaceDetailsViewModel.
                val details = response.body()
                // A null body is not cached but is still reported as success with null data.
                if (details != null) placeCache.put(accessPoint.id, details)
                this@PlaceDetailsViewModel.details.value = Resource.success(details)
            }

            override fun onFailure(call: Call<PlaceDetails>, error: Throwable) {
                if (call.isCanceled) return
                details.value = Resource.error()
            }
        })
    }

    fun loadPlaceDetails(accessPoint: AccessPoint): LiveData<Resource<PlaceDetails?>> {
        if (this::placeCall.isInitialized) placeCall.cancel()
        // A cache hit sets success right away without any network request.
        val cachedDetails = placeCache[accessPoint.id]
        if (cachedDetails != null) {
            details.value = Resource.success(cachedDetails)
        } else {
            fetchPlaceDetails(accessPoint)
        }
        return details
    }

    override fun onCleared() {
        // Cancels a pending request so its callback does not run after the ViewModel is cleared.
        if (this::placeCall.isInitialized) placeCall.cancel()
        super.onCleared()
    }

    companion object {
        val FACTORY = singleArgViewModelFactory(::PlaceDetailsViewModel)
    }
}
