/*
 * Room database implementation holding two tables, prp_data and prp_config, at schema version 1.
 * createOpenHelper wraps a delegate in a RoomOpenHelper. The delegate creates and drops the
 * tables, passes create and open events to any registered callbacks, and checks the live schema
 * after a migration. The helper is then built through the SQLite helper factory from the
 * configuration. The invalidation tracker watches both tables so observers hear of changes.
 * clearAllTables empties both tables in one transaction, then checkpoints the write-ahead log and
 * compacts the file.
 */
package com.sollevel.auth.prp.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

public class AuthDatabase_Impl extends AuthDatabase {
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only tables named here notify observers, so this list has to match the tables created in
    // createAllTables.
    return new InvalidationTracker(this, "prp_data","prp_config");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, because the deletes, checkpoint and VACUUM below block on
    // disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables are emptied or, if one fails,
      // both keep their rows.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `prp_data`");
      _db.execSQL("DELETE FROM `prp_config`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even when a delete throws, and rolls back if setTransactionSuccessful was never
      // reached.
      super.endTransaction();
      // A full checkpoint moves the deletions out of the write-ahead log into the main file before
      // compaction; the cursor is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction, so compaction is skipped while an outer
      // transaction is still open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 is the schema version. The two strings after the delegate are identity hashes that
    // Room compares with the one stored in room_master_table to detect a schema that changed
    // without a migration.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `prp_data` (`id` INTEGER NOT NULL, `ssid` TEXT, `uid` TEXT, `uid_type` TEXT, `wildcard` TEXT, `blob_id` INTEGER NOT NULL, `method` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `prp_config` (`blob_id` INTEGER NOT NULL, `blob_val` TEXT, PRIMARY KEY(`blob_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 holds this schema's identity hash so that later opens can check the file against
        // the hash passed to the helper below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"d1f96352a0d3aa06116e68ccb7d5c69e\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the app tables are dropped here; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `prp_data`");
        _db.execSQL("DROP TABLE IF EXISTS `prp_config`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Callbacks are optional, so the list may be null and is checked before looping.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open connection is recorded and change tracking is set up on it before user
        // callbacks run, so callbacks see a ready database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Expected layout of prp_data: in each Column the boolean marks NOT NULL and the last
        // number is the primary-key position, 1 for id and 0 for columns outside the key.
        final HashMap<String, TableInfo.Column> _columnsPrpData = new HashMap<String, TableInfo.Column>(7);
        _columnsPrpData.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsPrpData.put("ssid", new TableInfo.Column("ssid", "TEXT", false, 0));
        _columnsPrpData.put("uid", new TableInfo.Column("uid", "TEXT", false, 0));
        _columnsPrpData.put("uid_type", new TableInfo.Column("uid_type", "TEXT", false, 0));
        _columnsPrpData.put("wildcard", new TableInfo.Column("wildcard", "TEXT", false, 0));
        _columnsPrpData.put("blob_id", new TableInfo.Column("blob_id", "INTEGER", true, 0));
        _columnsPrpData.put("method", new TableInfo.Column("method", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPrpData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPrpData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPrpData = new TableInfo("prp_data", _columnsPrpData, _foreignKeysPrpData, _indicesPrpData);
        final TableInfo _existingPrpData = TableInfo.read(_db, "prp_data");
        // Any difference in columns, types, nullability, key, foreign keys or indices between this
        // expected layout and the live table aborts the open, and the message shows both.
        if (! _infoPrpData.equals(_existingPrpData)) {
          throw new IllegalStateException("Migration didn't properly handle prp_data(com.sollevel.auth.prp.database.PRPData).\n"
                  + " Expected:\n" + _infoPrpData + "\n"
                  + " Found:\n" + _existingPrpData);
        }
        // Same check for prp_config, whose only key column is blob_id.
        final HashMap<String, TableInfo.Column> _columnsPrpConfig = new HashMap<String, TableInfo.Column>(2);
        _columnsPrpConfig.put("blob_id", new TableInfo.Column("blob_id", "INTEGER", true, 1));
        _columnsPrpConfig.put("blob_val", new TableInfo.Column("blob_val", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPrpConfig = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPrpConfig = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPrpConfig = new TableInfo("prp_config", _columnsPrpConfig, _foreignKeysPrpConfig, _indicesPrpConfig);
        final TableInfo _existingPrpConfig = TableInfo.read(_db, "prp_config");
        if (! _infoPrpConfig.equals(_existingPrpConfig)) {
          throw new IllegalStateException("Migration didn't properly handle prp_config(com.sollevel.auth.prp.database.PRPBlobData).\n"
                  + " Expected:\n" + _infoPrpConfig + "\n"
                  + " Found:\n" + _existingPrpConfig);
        }
      }
    }, "d1f96352a0d3aa06116e68ccb7d5c69e", "7336fc1c79f3a4f6c93146777d2e95c6");
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _sqliteConfigBuilder.name(configuration.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    // The factory from the configuration chooses the concrete SQLite helper; this method supplies
    // only the file name and the open callback.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }
}
