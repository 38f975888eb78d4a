/*
 * Room database type with no declared DAO accessors.
 */
package com.sollevel.auth.prp.database;

import androidx.room.RoomDatabase;

public abstract class AuthDatabase extends RoomDatabase {}
