/*
 * Shared base for nearby-place screens: holds the filter parsed from an Intent, runs favorite
 * inserts and deletes on a background coroutine, and handles retry, with filter changes and
 * retries both ending in the subclass's loadPoints, which can read the current filter.
 */
package com.pridevo.unifi.places

import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pridevo.unifi.UnifiRepository
import com.pridevo.unifi.db.Favorite
import com.pridevo.unifi.domain.AccessPoint
import com.pridevo.unifi.utils.ErrorLayouts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class NearbyPlacesBaseViewModel(private val accessPointRepo: UnifiRepository) :
    ViewModel(),
    ErrorLayouts.RetryListener {

    /**
     * Readable by subclasses and callers but changed only by updateFilter.
     */
    var filterType: String? = null
        private set
    var filterCategory: String? = null
        private set
    var favoritesOnly: Boolean = false
        private set

    fun deleteFromFavorites(accessPoint: AccessPoint) {
        viewModelScope.launch(Dispatchers.Default) {
            accessPointRepo.delete(Favorite(accessPoint))
        }
    }

    fun insertToFavorites(accessPoint: AccessPoint) {
        viewModelScope.launch(Dispatchers.Default) {
            accessPointRepo.insert(Favorite(accessPoint))
        }
    }

    /**
     * Reloads with whatever filter was last applied.
     */
    override fun onRetry() {
        loadPoints()
    }

    /**
     * Update filter and load points
     */
    fun updateFilter(intent: Intent) {
        // Missing string extras give null and a missing fav_only gives false, so each call resets
        // all three fields.
        filterCategory = intent.getStringExtra("category")
        filterType = intent.getStringExtra("type")
        favoritesOnly = intent.getBooleanExtra("fav_only", false)

        loadPoints()
    }

    /**
     * Loads the points
     */
    abstract fun loadPoints()
}
