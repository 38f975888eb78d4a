/*
 * Room DAO over the amionHistory table: history lookup, expiry, replacing inserts, bulk deletion
 * by error code, and a row count.
 */
package com.sollevel.conn.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.sollevel.conn.database.entity.LoginHistoryEntry;

import java.util.List;

/**
 * Queries on the amionHistory table.
 */
@Dao
public interface LoginHistoryDao {
    /**
     * Rows are filtered on the authMethod column, which stores the entry's accessProcedure, and
     * come back newest first.
     */
    @Query("SELECT * FROM amionHistory WHERE ssid = :ssid AND authMethod = :accessProcedure ORDER BY timestamp DESC")
    List<LoginHistoryEntry> getLoginHistory(String ssid, String accessProcedure);

    /**
     * ttl is compared directly with now, so it must be on the same time scale as the caller's now.
     */
    @Query("DELETE FROM amionHistory WHERE ttl < :now")
    void deleteExpiredEntries(long now);

    /**
     * timestamp is the primary key, so an entry with an existing timestamp replaces that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertHistory(LoginHistoryEntry entry);

    /**
     * Removes every row with exactly this code, whatever its ssid or age.
     */
    @Query("DELETE FROM amionHistory WHERE errorCode = :code")
    void deleteLowPrioErrorCodes(int code);

    @Query("SELECT COUNT(*) FROM amionHistory")
    int getAllCount();
}
