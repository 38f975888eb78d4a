/*
 * Keeps one shared Room database, stored in the file login-history.db. The first getInstance call
 * stores the context in a static field and builds the database. The build registers a migration
 * from version 1 to 2 that rebuilds the amionHistory table by copying rows through a temporary
 * table. performMaintenance compares the database file's size with a limit read from resources and
 * deletes low-priority rows once that limit is reached.
 */
package com.sollevel.conn.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.pridevo.unifi.R;
import app.util.Logger2;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class LoginHistoryDatabaseManager {
    private static final String TAG = "SMC.AmIOnDatabaseCreator";

    private LoginHistoryDatabase db;
    private static Context appContext;

    private static LoginHistoryDatabaseManager instance;
    /**
     * Starts true and is flipped once in initDatabase, so the database is built at most once per
     * manager.
     */
    private final AtomicBoolean initPending = new AtomicBoolean(true);

    /**
     * Renames the old table, creates the version-2 layout, then copies the rows back in
     * restoreDataFromTemp. Errors are logged and swallowed, so a failed step surfaces only when
     * the table is checked against the expected schema after the migration.
     */
    private final Migration migration1To2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            try {
                Logger2.i(TAG, "Migration started from 1 to 2");
                String renameToTempQuery = "ALTER TABLE amionHistory RENAME TO amionHistoryTemp";
                database.execSQL(renameToTempQuery);
                Logger2.i(TAG, "Rename table to amionHistoryTemp");
                String createNewQuery = "CREATE TABLE amionHistory ('timestamp' INTEGER NOT NULL,"
                        + "'clocHash' TEXT," + "'klocHash' TEXT,"
                        + "'authMethod' TEXT," + "'ssid' TEXT," + "'errorCode' INTEGER NOT NULL,"
                        + "'ttl' INTEGER NOT NULL," + "Primary Key ('timestamp'))";
                database.execSQL(createNewQuery);
                Logger2.i(TAG, "Created table amionHistory");
                restoreDataFromTemp(database);
            } catch (Exception ex) {
                Logger2.e(TAG, "Migration failed from 1 to 2 " + ex);
            }
        }
    };

    private LoginHistoryDatabaseManager(Context context) {
        // Kept so that performMaintenance can later find the database file and read resources.
        appContext = context;
        initDatabase();
    }

    public static LoginHistoryDatabaseManager getInstance(Context context) {
        // After the first call, each call returns the same instance and ignores its context
        // argument.
        if (instance == null) {
            instance = new LoginHistoryDatabaseManager(context);
        }
        return instance;
    }

    public LoginHistoryDatabase getDb() {
        return db;
    }

    public void performMaintenance() {
        File file = appContext.getDatabasePath("login-history.db");
        String currentSize = file.getAbsolutePath();
        // Length is in bytes and is 0 if the file does not exist. With a limit of 4000000, a
        // 4000000-byte file already triggers the delete because the comparison is >=.
        long size = new File(currentSize).length();

        int loginHistoryLimit;
        loginHistoryLimit = appContext.getResources().getInteger(R.integer.amion_db_max_size);
        if(size >= loginHistoryLimit) {
            db.getLoginHistoryDao().deleteLowPrioErrorCodes(18100);
        }
    }

    private void initDatabase() {
        // Only the caller that flips the flag from true to false builds the database; any repeat
        // call returns at once.
        if (!initPending.compareAndSet(true, false)) return;
        RoomDatabase.Builder<LoginHistoryDatabase> dbBuilder = Room.databaseBuilder(appContext, LoginHistoryDatabase.class, "login-history.db");
        dbBuilder.addMigrations(migration1To2);
        // Lets DAO calls, including the count logged below, run on any thread.
        dbBuilder.allowMainThreadQueries();
        db = dbBuilder.build();
        // The first DAO query opens the database, so any pending 1 to 2 migration runs here rather
        // than on a later call.
        Logger2.i(TAG, "Login history table count : " + db.getLoginHistoryDao().getAllCount());
    }

    private void restoreDataFromTemp(SupportSQLiteDatabase database) {
        try {
            // SELECT * needs the temporary table to have exactly these seven columns in this
            // order. Rows with NULL in timestamp, errorCode or ttl are skipped, so they cannot
            // break the new NOT NULL constraints.
            String insertQuery = "INSERT INTO amionHistory ('timestamp','clocHash','klocHash','authMethod','ssid','errorCode','ttl') "
                    + "SELECT * FROM amionHistoryTemp WHERE `timestamp` IS NOT NULL AND `errorCode` IS NOT NULL AND `ttl` IS NOT NULL";
            database.execSQL(insertQuery);
            Logger2.i(TAG, "Inserted data to amionHistory");
            String dropQuery = "DROP TABLE amionHistoryTemp";
            database.execSQL(dropQuery);
            Logger2.i(TAG, "Drop table amionHistory");
            Logger2.i(TAG, "Migration completed from 1 to 2");
        } catch (Exception ex) {
            Logger2.e(TAG, "Migration failed from 1 to 2 :" + ex);
        }
    }
}
