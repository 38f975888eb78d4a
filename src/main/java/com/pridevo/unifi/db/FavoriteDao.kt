/*
 * Room access to the Favorite table: observe whole rows or just their ids, look one up by id and
 * type, upsert, and delete.
 */
package com.pridevo.unifi.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface FavoriteDao {

    @Query("SELECT * FROM Favorite")
    fun getAll(): LiveData<List<Favorite>>

    @Query("SELECT id FROM Favorite")
    fun getAllIds(): LiveData<List<String>>

    /**
     * Emits null while no row matches both the id and the type.
     */
    @Query("SELECT * FROM Favorite WHERE id = :id AND type = :type")
    fun getFavorite(id: String, type: String): LiveData<Favorite?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(favorite: Favorite)

    /**
     * Room matches the row to delete by its primary key, id.
     */
    @Delete
    fun delete(favorite: Favorite)
}
