/*
 * Wraps the favorite and access point DAOs of the shared AppDatabase, so callers work with one
 * object. Reads return LiveData straight from the DAOs, and writes call the DAO directly on the
 * caller's thread.
 */
package com.pridevo.unifi

import android.content.Context
import androidx.lifecycle.LiveData
import com.pridevo.unifi.db.AccessPointDao
import com.pridevo.unifi.db.AppDatabase
import com.pridevo.unifi.db.Favorite
import com.pridevo.unifi.db.FavoriteDao
import com.pridevo.unifi.domain.AccessPoint

class UnifiRepository(context: Context) {
    private val favoriteDao: FavoriteDao
    private val accessPointDao: AccessPointDao

    init {
        val db = AppDatabase.getInstance(context)
        favoriteDao = db.favoriteDao()
        accessPointDao = db.accessPointDao()
    }

    /**
     * The getter calls the DAO on every access, so keep the result instead of reading the property
     * repeatedly.
     */
    val favorites: LiveData<List<Favorite>>
        get() = favoriteDao.getAll()

    fun getFavorite(accessPoint: AccessPoint): LiveData<Favorite?> {
        return favoriteDao.getFavorite(accessPoint.id, accessPoint.type)
    }

    val accessPoints: LiveData<List<AccessPoint>>
        get() = accessPointDao.getAll()

    fun insert(favorite: Favorite) {
        favoriteDao.insert(favorite)
    }

    fun delete(favorite: Favorite) {
        favoriteDao.delete(favorite)
    }

    /**
     * Same per-access DAO call as the other properties; it returns only the ids of the favorites.
     */
    val favoriteIds: LiveData<List<String>>
        get() = favoriteDao.getAllIds()

    fun deleteAllAccessPoints() {
        accessPointDao.deleteAll()
    }
}
