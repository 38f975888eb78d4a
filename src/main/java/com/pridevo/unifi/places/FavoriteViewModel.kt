/*
 * Tracks whether one access point is a favorite and toggles it: isFavoriteLiveData stores the
 * point and maps the repository's favorite lookup to a Boolean, caching the looked-up row in
 * favorite, which onFavoriteClick then deletes or replaces with a new insert.
 */
package com.pridevo.unifi.places

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pridevo.unifi.UnifiRepository
import com.pridevo.unifi.db.Favorite
import com.pridevo.unifi.domain.AccessPoint
import com.pridevo.unifi.utils.singleArgViewModelFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class FavoriteViewModel(protected val accessPointRepo: UnifiRepository) : ViewModel() {
    private lateinit var accessPoint: AccessPoint
    /**
     * Set only inside the map function, so it reflects the last emitted lookup while the LiveData
     * is observed.
     */
    private var favorite: Favorite? = null

    companion object {
        private val FACTORY = singleArgViewModelFactory(::FavoriteViewModel)
    }

    fun delete() {
        viewModelScope.launch(Dispatchers.IO) {
            accessPointRepo.delete(favorite!!)
        }
    }

    fun insert(favorite: Favorite) {
        viewModelScope.launch(Dispatchers.IO) {
            accessPointRepo.insert(favorite)
        }
    }

    fun isFavoriteLiveData(accessPoint: AccessPoint): LiveData<Boolean> {
        this.accessPoint = accessPoint

        return Transformations.map(accessPointRepo.getFavorite(accessPoint)) {
            favorite = it
            favorite != null
        }
    }

    /**
     * Requires isFavoriteLiveData to have run first, since accessPoint is lateinit.
     */
    fun onFavoriteClick() {
        if (favorite != null) {
            delete()
        } else {
            insert(Favorite(accessPoint))
        }
    }
}
