/*
 * Fetches map clusters for the visible region using the current filter state and publishes each
 * result as a Resource through one MediatorLiveData. fetchAccessPoints cancels any request still
 * in flight, remembers the new call, and its callback writes success or error into the shared
 * LiveData. getAccessPoints attaches the favorite ids as a source, which keeps that LiveData
 * active so its current value can be read when a request is built. Filters are only read when a
 * fetch starts, so updateFilterState should run before fetchAccessPoints.
 */
package com.pridevo.unifi

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import com.google.android.gms.maps.model.LatLngBounds
import com.pridevo.unifi.domain.SimpleCluster
import com.pridevo.unifi.places.PlaceDetailsViewModel
import com.pridevo.unifi.travel.AccountSuspensionChecker
import com.pridevo.unifi.utils.Resource
import com.pridevo.unifi.utils.singleArgViewModelFactory
import com.pridevo.unifi.version.VersionChecker
import com.pridevo.unifi.version.VersionInfo
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AccessPointViewModel(apRepo: UnifiRepository) : PlaceDetailsViewModel(apRepo) {

    companion object {
        val FACTORY = singleArgViewModelFactory(::AccessPointViewModel)
    }

    /**
     * Latest request, kept so the next fetch or onCleared can cancel it.
     */
    private var activeCall: Call<List<SimpleCluster>>? = null

    var filterType: String? = null
        private set
    var filterCategory: String? = null
        private set
    var favoritesOnly = false
        private set

    private val favoriteIds: LiveData<List<String>> = accessPointRepo.favoriteIds

    private var accessPointsLiveData: MediatorLiveData<Resource<List<SimpleCluster>>> = MediatorLiveData()

    /**
     * Favorites are sent only when favoritesOnly is true; otherwise null is passed. If favoriteIds
     * has no value yet, null is sent even with favoritesOnly set.
     */
    fun fetchAccessPoints(bounds: LatLngBounds, zoom: Float) {
        activeCall?.cancel()
        NetworkClient.main.getPoints(
            northeastLat = bounds.northeast.latitude,
            northeastLng = bounds.northeast.longitude,
            southwestLat = bounds.southwest.latitude,
            southwestLng = bounds.southwest.longitude,
            zoom = zoom,
            type = filterType,
            category = filterCategory,
            favorites =  favoriteIds.value.takeIf { favoritesOnly }
        )
            .also { activeCall = it }
            ?.enqueue(object : Callback<List<SimpleCluster>> {
                override fun onFailure(call: Call<List<SimpleCluster>>, t: Throwable) {
                    if (!call.isCanceled) // Cancelled calls were replaced by a newer request or the view model was cleared.
                        accessPointsLiveData.value =  Resource.error()
                }

                override fun onResponse(call: Call<List<SimpleCluster>>, response: Response<List<SimpleCluster>>) {
                    // Unsuccessful responses are reported as a success with no data.
                    val apsResp = if (response.isSuccessful) response.body() else null
                    accessPointsLiveData.value = Resource.success(apsResp)
                }

            })
    }

    /**
     * Repeated calls pass the same singleton observer, which MediatorLiveData accepts for a source
     * it already holds.
     */
    fun getAccessPoints(): LiveData<Resource<List<SimpleCluster>>> {
        // Observe the favorites but ignore the updates.
        accessPointsLiveData.addSource(favoriteIds, FavoritesObserver)
        return accessPointsLiveData
    }

    val isAccountSuspended get() = AccountSuspensionChecker.getAccountSuspendedLiveData()

    override fun onCleared() {
        activeCall?.cancel()
        super.onCleared()
    }

    fun shouldDisplayUpdateDialogue(): LiveData<VersionInfo> = VersionChecker.getNewVersionLiveData()

    /**
     * Only stores the values; nothing is refetched until fetchAccessPoints is called again.
     */
    fun updateFilterState(filterCategory: String?, filterType: String?, favoritesOnly: Boolean) {
        this.filterCategory = filterCategory
        this.filterType = filterType
        this.favoritesOnly = favoritesOnly
    }

    // No-op observer for the favorite ids source.
    private object FavoritesObserver : Observer<List<String>> {
        override fun onChanged(ids: List<String>?) {

        }
    }
}
