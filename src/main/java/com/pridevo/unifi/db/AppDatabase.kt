/*
 * Declares the Room database over the AccessPoint and Favorite tables and hands out one shared
 * instance, built on first request, from which both DAOs are obtained.
 */
package com.pridevo.unifi.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.pridevo.unifi.domain.AccessPoint

@Database(entities = [AccessPoint::class, Favorite::class], version = 9)
abstract class AppDatabase : RoomDatabase() {

    abstract fun accessPointDao(): AccessPointDao

    abstract fun favoriteDao(): FavoriteDao

    companion object {

        private lateinit var INSTANCE: AppDatabase

        fun getInstance(context: Context): AppDatabase {
            synchronized(AppDatabase::class) {
                if (!::INSTANCE.isInitialized) {
                    // Uses the application context so no Activity is held; on a version change
                    // without a migration, all tables, favorites included, are dropped and
                    // rebuilt.
                    INSTANCE = Room.databaseBuilder(context.applicationContext,
                            AppDatabase::class.java, "UnifiDatabase").fallbackToDestructiveMigration().build()
                }
            }
            return INSTANCE
        }
    }
}
