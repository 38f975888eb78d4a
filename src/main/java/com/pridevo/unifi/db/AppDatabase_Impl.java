/*
 * Room database for two tables, Favorite and AccessPoint, which have the same nine-column layout.
 * createOpenHelper supplies the hooks that Room's open helper uses: creating the schema at version
 * 9, dropping the tables on a destructive migration, starting the invalidation tracker on open,
 * and checking that the tables on disk match the expected layout. The tracker watches both tables
 * so that LiveData queries refresh. Each DAO is built lazily, once per database instance.
 * clearAllTables empties both tables and then compacts the file.
 */
package com.pridevo.unifi.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
    private volatile AccessPointDao _accessPointDao;
    private volatile FavoriteDao _favoriteDao;

    protected InvalidationTracker createInvalidationTracker() {
        HashMap<String, String> shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> viewTables = new HashMap<>(0);
        // No shadow tables or views; changes to the two listed tables notify observers such as
        // AccessPointDao_Impl.getAll.
        return new InvalidationTracker(this, shadowTablesMap, viewTables, new String[]{"Favorite", "AccessPoint"});
    }

    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // 9 is the schema version; when the stored version differs, Room migrates or, if the
        // configuration allows it, drops and recreates the tables through dropAllTables.
        RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(9) {
            public void createAllTables(SupportSQLiteDatabase db) {
                // id is both the primary key and covered by a separate non-unique index.
                // AccessPoint below repeats this layout exactly.
                db.execSQL("CREATE TABLE IF NOT EXISTS `Favorite` (`id` TEXT NOT NULL, `title` TEXT, `city` TEXT, `category` TEXT, `address` TEXT, `type` TEXT NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `countryId` TEXT, PRIMARY KEY(`id`))");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_Favorite_id` ON `Favorite` (`id`)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `AccessPoint` (`id` TEXT NOT NULL, `title` TEXT, `city` TEXT, `category` TEXT, `address` TEXT, `type` TEXT NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `countryId` TEXT, PRIMARY KEY(`id`))");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_AccessPoint_id` ON `AccessPoint` (`id`)");
                // room_master_table holds a single row, id 42, whose identity hash Room compares
                // on open to detect a schema change.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2fd7dd9bd4ef91b9187a02881e5c9668')");
            }

            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `Favorite`");
                db.execSQL("DROP TABLE IF EXISTS `AccessPoint`");
                // Callbacks are optional; each registered one is told about the drop, in
                // registration order.
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        AppDatabase_Impl.this.mCallbacks.get(i).onDestructiveMigration(db);
                    }
                }
            }

            protected void onCreate(SupportSQLiteDatabase db) {
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        AppDatabase_Impl.this.mCallbacks.get(i).onCreate(db);
                    }
                }
            }

            public void onOpen(SupportSQLiteDatabase db) {
                // mDatabase is set before the tracker starts, so tracker setup and the open
                // callbacks see the open database.
                AppDatabase_Impl.this.mDatabase = db;
                AppDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        AppDatabase_Impl.this.mCallbacks.get(i).onOpen(db);
                    }
                }
            }

            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Removes any FTS sync triggers before migrations run; neither table declared here
                // is FTS.
                DBUtil.dropFtsSyncTriggers(db);
            }

            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            // Favorite is checked first and AccessPoint only if Favorite matches, so at most one
            // mismatch is reported. Column arguments are the name, type, NOT NULL flag,
            // primary-key position (1 for id, 0 otherwise) and no default value.
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                HashMap<String, TableInfo.Column> columnsFavorite = new HashMap<>(9);
                columnsFavorite.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                columnsFavorite.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, 1));
                columnsFavorite.put("city", new TableInfo.Column("city", "TEXT", false, 0, null, 1));
                columnsFavorite.put("category", new TableInfo.Column("category", "TEXT", false, 0, null, 1));
                columnsFavorite.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, 1));
                columnsFavorite.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
                columnsFavorite.put("lat", new TableInfo.Column("lat", "REAL", true, 0, null, 1));
                columnsFavorite.put("lng", new TableInfo.Column("lng", "REAL", true, 0, null, 1));
                columnsFavorite.put("countryId", new TableInfo.Column("countryId", "TEXT", false, 0, null, 1));
                HashSet<TableInfo.ForeignKey> foreignKeysFavorite = new HashSet<>(0);
                HashSet<TableInfo.Index> indicesFavorite = new HashSet<>(1);
                indicesFavorite.add(new TableInfo.Index("index_Favorite_id", false, Arrays.asList(new String[]{"id"})));
                TableInfo favoriteInfo = new TableInfo("Favorite", columnsFavorite, foreignKeysFavorite, indicesFavorite);
                TableInfo existingFavorite = TableInfo.read(db, "Favorite");
                if (favoriteInfo.equals(existingFavorite)) {
                    HashMap<String, TableInfo.Column> columnsAccessPoint = new HashMap<>(9);
                    columnsAccessPoint.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                    columnsAccessPoint.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, 1));
                    columnsAccessPoint.put("city", new TableInfo.Column("city", "TEXT", false, 0, null, 1));
                    columnsAccessPoint.put("category", new TableInfo.Column("category", "TEXT", false, 0, null, 1));
                    columnsAccessPoint.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, 1));
                    columnsAccessPoint.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
                    columnsAccessPoint.put("lat", new TableInfo.Column("lat", "REAL", true, 0, null, 1));
                    columnsAccessPoint.put("lng", new TableInfo.Column("lng", "REAL", true, 0, null, 1));
                    columnsAccessPoint.put("countryId", new TableInfo.Column("countryId", "TEXT", false, 0, null, 1));
                    HashSet<TableInfo.ForeignKey> foreignKeysAccessPoint = new HashSet<>(0);
                    HashSet<TableInfo.Index> indicesAccessPoint = new HashSet<>(1);
                    indicesAccessPoint.add(new TableInfo.Index("index_AccessPoint_id", false, Arrays.asList(new String[]{"id"})));
                    TableInfo accessPointInfo = new TableInfo("AccessPoint", columnsAccessPoint, foreignKeysAccessPoint, indicesAccessPoint);
                    TableInfo existingAccessPoint = TableInfo.read(db, "AccessPoint");
                    if (!accessPointInfo.equals(existingAccessPoint)) {
                        StringBuilder accessPointMessage = new StringBuilder();
                        accessPointMessage.append("AccessPoint(com.pridevo.unifi.domain.AccessPoint).\n Expected:\n");
                        accessPointMessage.append(accessPointInfo);
                        accessPointMessage.append("\n Found:\n");
                        accessPointMessage.append(existingAccessPoint);
                        // The message shows the expected and found layouts side by side, naming
                        // the entity class.
                        return new RoomOpenHelper.ValidationResult(false, accessPointMessage.toString());
                    }
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                StringBuilder favoriteMessage = new StringBuilder();
                favoriteMessage.append("Favorite(com.pridevo.unifi.db.Favorite).\n Expected:\n");
                favoriteMessage.append(favoriteInfo);
                favoriteMessage.append("\n Found:\n");
                favoriteMessage.append(existingFavorite);
                return new RoomOpenHelper.ValidationResult(false, favoriteMessage.toString());
            }
        }, "2fd7dd9bd4ef91b9187a02881e5c9668", "5d0e0170defcd89eac5e841e09d102e5");
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        builder.name(configuration.name);
        builder.callback(openHelper);
        // The file name comes from the configuration; a null name gives an in-memory database.
        return configuration.sqliteOpenHelperFactory.create(builder.build());
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread, since the deletes and VACUUM block.
        super.assertNotMainThread();
        SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both deletes commit together or not at all.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Favorite`");
            _db.execSQL("DELETE FROM `AccessPoint`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // A full WAL checkpoint moves committed pages into the main file first. VACUUM runs
            // only if no outer transaction is still open, because SQLite rejects VACUUM inside a
            // transaction.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    /**
     * Double-checked locking: the volatile read skips the lock after the first call, and the
     * recheck inside synchronized stops two threads from building two DAOs.
     */
    public FavoriteDao favoriteDao() {
        if (this._favoriteDao != null) {
            return this._favoriteDao;
        }
        synchronized (this) {
            if (this._favoriteDao == null) {
                this._favoriteDao = new FavoriteDaoImpl(this);
            }
        }
        return this._favoriteDao;
    }

    /**
     * Same lazy, once-only construction as favoriteDao, for AccessPointDao_Impl.
     */
    public AccessPointDao accessPointDao() {
        if (this._accessPointDao != null) {
            return this._accessPointDao;
        }
        synchronized (this) {
            if (this._accessPointDao == null) {
                this._accessPointDao = new AccessPointDao_Impl(this);
            }
        }
        return this._accessPointDao;
    }
}
