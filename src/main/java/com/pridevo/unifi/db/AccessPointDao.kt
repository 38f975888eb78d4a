/*
 * Room access to the AccessPoint table: observe all rows, bulk upsert by id, clear everything, or
 * clear one country's rows that are not of type GOOGLE.
 */
package com.pridevo.unifi.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.pridevo.unifi.domain.AccessPoint

@Dao
interface AccessPointDao {

    @Query("SELECT * FROM AccessPoint")
    fun getAll(): LiveData<List<AccessPoint>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(accessPoint: List<AccessPoint>)

    @Query("DELETE FROM AccessPoint")
    fun deleteAll()

    /**
     * Rows whose countryId is NULL never match this comparison and are kept.
     */
    @Query("DELETE FROM AccessPoint WHERE type != 'GOOGLE' AND countryId = :countryId")
    fun deleteForCountry(countryId: String)
}
