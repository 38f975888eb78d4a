/*
 * Each entry is an immutable row, filled once through the constructor. LoginHistoryDao_Impl reads
 * the getters to bind an insert, and it calls the constructor with columns read by name. Because
 * timestamp is the primary key, two entries with the same timestamp cannot both be kept, and the
 * DAO's replacing insert keeps the later one. The ttl and errorCode columns drive the DAO's two
 * bulk deletes.
 */
package com.sollevel.conn.database.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One login result kept in the amionHistory table: where (SSID, access procedure and the
 * geohashes of the client and network locations), when, its code and how long it counts.
 */
@Entity(tableName = "amionHistory")
public class LoginHistoryEntry {
    @ColumnInfo(name = "ssid")
    private final String ssid;
    /**
     * The column name differs from the field, so SQL must say authMethod where code says
     * accessProcedure.
     */
    @ColumnInfo(name = "authMethod")
    private final String accessProcedure;
    /**
     * Also the row's identity: inserting another entry with this timestamp replaces the stored
     * row.
     */
    @PrimaryKey
    @ColumnInfo(name = "timestamp")
    private final long timestamp;
    /**
     * deleteExpiredEntries drops the row once ttl is less than the now it is given.
     */
    @ColumnInfo(name = "ttl")
    private final long ttl;
    /**
     * deleteLowPrioErrorCodes removes rows by exact match on this value.
     */
    @ColumnInfo(name = "errorCode")
    private final int errorCode;
    @ColumnInfo(name = "clocHash")
    private final String clocHash;
    @ColumnInfo(name = "klocHash")
    private final String klocHash;

    /**
     * LoginHistoryDao_Impl relies on this parameter order when it builds entries from a cursor.
     */
    public LoginHistoryEntry(String ssid, String accessProcedure, long timestamp, long ttl, int errorCode,
                             String clocHash, String klocHash) {
        this.ssid = ssid;
        this.accessProcedure = accessProcedure;
        this.timestamp = timestamp;
        this.ttl = ttl;
        this.errorCode = errorCode;
        this.clocHash = clocHash;
        this.klocHash = klocHash;
    }

    public String getSsid() { return ssid; }
    public String getAccessProcedure() { return accessProcedure; }
    public long getTimestamp() { return timestamp; }
    public long getTtl() { return ttl; }
    public int getErrorCode() { return errorCode; }
    public String getClocHash() { return clocHash; }
    public String getKlocHash() { return klocHash; }

    @NonNull
    @Override
    public String toString() {
        // Includes every field, hashes too, so a printed entry shows the whole row.
        return "LoginHistoryEntry{" + ssid + ", " + accessProcedure + ", code=" + errorCode
                + ", at=" + timestamp + ", ttl=" + ttl + ", cloc=" + clocHash + ", kloc=" + klocHash + "}";
    }
}
