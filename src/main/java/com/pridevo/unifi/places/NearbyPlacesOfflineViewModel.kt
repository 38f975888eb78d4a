/*
 * Keeps a list of access points near the current location, drawn either from the repository's
 * favorites or from all of its access points, then filtered, distance-sorted and capped. Changes
 * to either source, and location updates through onLocationChanged, all go through loadPoints. It
 * sets the loading state and passes the chosen list to processNearbyPlaces, which runs
 * filterPoints, selectNearby and postPlaces on a private single-thread dispatcher. The background
 * work reads currentLocation and the filter flags as they stand when it runs, and the dispatcher
 * is closed in onCleared.
 */
package com.pridevo.unifi.places

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil
import com.pridevo.unifi.UnifiRepository
import com.pridevo.unifi.db.Favorite
import com.pridevo.unifi.domain.AccessPoint
import com.pridevo.unifi.utils.Resource
import com.pridevo.unifi.utils.MapBoundsUtils
import com.pridevo.unifi.utils.singleArgViewModelFactory
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import java.util.ArrayList
import java.util.Comparator
import java.util.concurrent.Executors

class NearbyPlacesOfflineViewModel(accessPointRepo: UnifiRepository) : NearbyPlacesBaseViewModel(accessPointRepo) {
    /**
     * After sorting by distance only the closest 100 points are kept, e.g. 150 points in range
     * become the nearest 100.
     */
    private val maxPointCount = 100
    /**
     * Radius handed to MapBoundsUtils.computeBounds around currentLocation to build the area a
     * point must fall in.
     */
    private val searchRadius = 10000.0

    val favoriteIds: LiveData<List<String>>
    private val favorites = accessPointRepo.favorites
    private val accessPoints = accessPointRepo.accessPoints

    private val placesData = MediatorLiveData<Resource<List<AccessPoint>>>()

    val places: LiveData<Resource<List<AccessPoint>>>
        get() = placesData

    var currentLocation: LatLng? = null

    private val nearbyDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    init {
        // recalculate nearby when favorites change
        placesData.addSource(favorites, { if (favoritesOnly) loadPoints() })

        // Maps each Favorite to its id, keeping list order, and recomputes whenever the favorites
        // change.
        favoriteIds = Transformations.map(favorites, FavoriteIdsMapper)

        // Changes to all access points are ignored while only favorites are shown, and favorites
        // changes are ignored otherwise.
        placesData.addSource(accessPoints, { if (!favoritesOnly) loadPoints() })
    }

    /**
     * With no category set every point matches.
     */
    private fun matchesCategory(point: AccessPoint) = filterCategory?.let { point.category == it } ?: true

    // the type filter is ignored while only favorites are shown
    private fun matchesType(point: AccessPoint) = if (filterType != null && !favoritesOnly) point.type == filterType else true

    private fun filterPoints(list: List<AccessPoint>): List<AccessPoint> {
        // && binds tighter than ||, so a copy is filtered only when a category is set, or a type
        // is set outside favorites-only mode; otherwise the input list itself is returned.
        if (filterCategory != null || filterType != null && !favoritesOnly) {
            val filtered = ArrayList<AccessPoint>()
            for (point in list) {
                if (matchesCategory(point) && matchesType(point)) {
                    filtered.add(point)
                }
            }
            return filtered
        }
        return list
    }

    /**
     * Points are kept by the bounds check, not by their computed distance, and distance is written
     * onto the point objects themselves so the comparator can sort by it.
     */
    private fun selectNearby(list: List<AccessPoint>): List<AccessPoint> {
        var selected: MutableList<AccessPoint> = ArrayList()
        val bounds = MapBoundsUtils.computeBounds(currentLocation, searchRadius)
        for (point in list) {
            if (bounds.contains(point.position)) {
                point.distance = SphericalUtil.computeDistanceBetween(point.position, currentLocation)
                selected.add(point)
            }
        }
        if (selected.isNotEmpty()) {
            selected.sortWith(DistanceComparator)
        }
        if (selected.size > maxPointCount) {
            // subList returns a view over the first maxPointCount entries of the sorted list.
            selected = selected.subList(0, maxPointCount)
        }
        return selected
    }

    private fun processNearbyPlaces(points: List<AccessPoint>) {
        if (points.isNotEmpty()) {
            // With no location yet the state stays loading until onLocationChanged calls loadPoints.
            if (currentLocation == null) return
            // Filtering and distance work run on one background thread, in the order asked, so a
            // job never overlaps another and the newest list is posted last. That is why
            // postPlaces uses postValue and not setValue.
            viewModelScope.launch(nearbyDispatcher) {
                postPlaces(selectNearby(filterPoints(points)))
            }
        } else {
            // An empty source list is reported at once on the calling thread, with one error code
            // when favorites mode or any filter is active and another otherwise.
            if (favoritesOnly || filterType != null || filterCategory != null) {
                placesData.value = Resource.error(2)
            } else {
                placesData.value = Resource.error(1)
            }
        }
    }

    /**
     * If the chosen source has no value yet, the state stays loading until that source emits and
     * its observer calls back here.
     */
    override fun loadPoints() {
        placesData.setValue(Resource.loading())
        if (favoritesOnly) {
            val items = favorites.value
            if (items != null) {
                processNearbyPlaces(items)
            }
        } else {
            val items = accessPoints.value
            if (items != null) {
                processNearbyPlaces(items)
            }
        }
    }

    fun onLocationChanged(currentLatLng: LatLng) {
        currentLocation = currentLatLng
        loadPoints()
    }

    override fun onCleared() {
        // Stops the executor thread that backs the dispatcher used for nearby work.
        nearbyDispatcher.close()
        super.onCleared()
    }

    /**
     * Filtering or the area check can empty a non-empty list, and that case posts the same error
     * as an empty filtered source.
     */
    private fun postPlaces(list: List<AccessPoint>) {
        if (list.isNotEmpty()) {
            placesData.postValue(Resource.success(list))
        } else {
            placesData.postValue(Resource.error(2))
        }
    }


    private object FavoriteIdsMapper : Function<List<Favorite>, List<String>> {
        override fun apply(list: List<Favorite>): List<String> {
            val output: MutableList<String> = ArrayList(list.size)
            for (fav in list) {
                output.add(fav.id)
            }
            return output
        }
    }


    private object DistanceComparator : Comparator<AccessPoint> {
        /**
         * Sorts ascending, nearest point first, by the distance set in selectNearby.
         */
        override fun compare(point1: AccessPoint, point2: AccessPoint) = point1.distance.compareTo(point2.distance)
    }

    companion object {
        val FACTORY = singleArgViewModelFactory(::NearbyPlacesOfflineViewModel)
    }
}
