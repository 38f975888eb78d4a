/*
 * Room database implementation for the single amionHistory table at schema version 2.
 * createOpenHelper wraps a delegate that creates and drops the table and passes create and open
 * events to registered callbacks. After a migration, the delegate checks the live table against
 * the expected seven-column layout. clearAllTables empties the table inside a transaction. The DAO
 * is created on first request and then reused for this database instance.
 */
package com.sollevel.conn.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.sollevel.conn.database.dao.LoginHistoryDao;
import com.sollevel.conn.database.dao.LoginHistoryDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

public class LoginHistoryDatabase_Impl extends LoginHistoryDatabase {
  /**
   * Volatile, so the unlocked first read in getLoginHistoryDao sees a fully built DAO that another
   * thread published.
   */
  private volatile LoginHistoryDao _loginHistoryDao;

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only amionHistory is observed for changes.
    return new InvalidationTracker(this, "amionHistory");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 2 matches the target of the manager's 1 to 2 migration, which Room applies when it
    // opens a version-1 file.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `amionHistory` (`timestamp` INTEGER NOT NULL, `clocHash` TEXT, `klocHash` TEXT, `authMethod` TEXT, `ssid` TEXT, `errorCode` INTEGER NOT NULL, `ttl` INTEGER NOT NULL, PRIMARY KEY(`timestamp`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores this schema's identity hash in row 42; later opens compare it with the first hash
        // passed to the helper below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"e7a1a5adca57cec16ced529f3f29f230\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `amionHistory`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection is recorded and change tracking is set up before user callbacks run.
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
        // Expected layout: timestamp is the only key column, and errorCode and ttl are NOT NULL.
        // This matches both the CREATE statement above and the table that the manager's migration
        // builds.
        final HashMap<String, TableInfo.Column> _columnsAmionHistory = new HashMap<String, TableInfo.Column>(7);
        _columnsAmionHistory.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 1));
        _columnsAmionHistory.put("clocHash", new TableInfo.Column("clocHash", "TEXT", false, 0));
        _columnsAmionHistory.put("klocHash", new TableInfo.Column("klocHash", "TEXT", false, 0));
        _columnsAmionHistory.put("authMethod", new TableInfo.Column("authMethod", "TEXT", false, 0));
        _columnsAmionHistory.put("ssid", new TableInfo.Column("ssid", "TEXT", false, 0));
        _columnsAmionHistory.put("errorCode", new TableInfo.Column("errorCode", "INTEGER", true, 0));
        _columnsAmionHistory.put("ttl", new TableInfo.Column("ttl", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAmionHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAmionHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAmionHistory = new TableInfo("amionHistory", _columnsAmionHistory, _foreignKeysAmionHistory, _indicesAmionHistory);
        final TableInfo _existingAmionHistory = TableInfo.read(_db, "amionHistory");
        // A mismatch, for example a table left renamed or half-built by a failed migration, aborts
        // the open and reports both layouts.
        if (! _infoAmionHistory.equals(_existingAmionHistory)) {
          throw new IllegalStateException("Migration didn't properly handle amionHistory(com.sollevel.conn.database.entity.LoginHistory).\n"
                  + " Expected:\n" + _infoAmionHistory + "\n"
                  + " Found:\n" + _existingAmionHistory);
        }
      }
    }, "e7a1a5adca57cec16ced529f3f29f230", "f0d986593ecf6fcf61913d1f93e00593");
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _sqliteConfigBuilder.name(configuration.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Rows are deleted inside a transaction. Unlike the auth database, there is no checkpoint or
    // VACUUM afterwards, so the file does not shrink.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `amionHistory`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public LoginHistoryDao getLoginHistoryDao() {
    // The fast path skips the lock once the DAO exists. Inside the lock the null check is
    // repeated, so two threads racing on the first call still create only one DAO.
    if (_loginHistoryDao != null) {
      return _loginHistoryDao;
    } else {
      synchronized(this) {
        if(_loginHistoryDao == null) {
          _loginHistoryDao = new LoginHistoryDao_Impl(this);
        }
        return _loginHistoryDao;
      }
    }
  }
}
