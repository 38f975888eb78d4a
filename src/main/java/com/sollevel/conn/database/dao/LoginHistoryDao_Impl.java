/*
 * The constructor builds the insertion adapter and both delete statements once, and every call
 * then reuses them. Each write runs inside its own transaction, which commits only if the
 * statement finished. Reads acquire a RoomSQLiteQuery, bind their parameters, and release the
 * query in finally. Columns are looked up by name and fed to LoginHistoryEntry's constructor in
 * its own parameter order.
 */
package com.sollevel.conn.database.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.sollevel.conn.database.entity.LoginHistoryEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * LoginHistoryDao over Room, in the form Room's generator gives (kept by hand like
 * LoginHistoryDatabase_Impl).
 */
public final class LoginHistoryDao_Impl implements LoginHistoryDao {
  private final RoomDatabase __db;
  /**
   * Binds an entry's getters into the INSERT OR REPLACE below.
   */
  private final EntityInsertionAdapter<LoginHistoryEntry> __insertionAdapterOfLoginHistoryEntry;
  /**
   * A shared statement, reused through acquire and release in runDelete.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteExpiredEntries;
  private final SharedSQLiteStatement __preparedStmtOfDeleteLowPrioErrorCodes;

  public LoginHistoryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLoginHistoryEntry = new EntityInsertionAdapter<LoginHistoryEntry>(__db) {
      @Override
      public String createQuery() {
        // The placeholders 1 to 7 follow this column list, and bind must use the same order.
        return "INSERT OR REPLACE INTO `amionHistory` (`timestamp`,`clocHash`,`klocHash`,`authMethod`,`ssid`,`errorCode`,`ttl`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LoginHistoryEntry value) {
        stmt.bindLong(1, value.getTimestamp());
        bindString(stmt, 2, value.getClocHash());
        bindString(stmt, 3, value.getKlocHash());
        bindString(stmt, 4, value.getAccessProcedure());
        bindString(stmt, 5, value.getSsid());
        stmt.bindLong(6, value.getErrorCode());
        stmt.bindLong(7, value.getTtl());
      }
    };
    this.__preparedStmtOfDeleteExpiredEntries = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM amionHistory WHERE ttl < ?";
      }
    };
    this.__preparedStmtOfDeleteLowPrioErrorCodes = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM amionHistory WHERE errorCode = ?";
      }
    };
  }

  /**
   * Binds SQL NULL for a null value instead of passing null to bindString.
   */
  private static void bindString(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  @Override
  public void insertHistory(final LoginHistoryEntry entry) {
    // Room forbids this blocking call inside a suspending (coroutine) transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfLoginHistoryEntry.insert(entry);
      __db.setTransactionSuccessful();
    } finally {
      // If insert throws, setTransactionSuccessful is never reached, so endTransaction rolls the
      // insert back.
      __db.endTransaction();
    }
  }

  @Override
  public void deleteExpiredEntries(final long now) {
    runDelete(__preparedStmtOfDeleteExpiredEntries, now);
  }

  @Override
  public void deleteLowPrioErrorCodes(final int code) {
    // The int code widens to long, the only argument type runDelete takes.
    runDelete(__preparedStmtOfDeleteLowPrioErrorCodes, code);
  }

  /**
   * Shared body of both deletes. Each of their statements has exactly one placeholder, which is
   * bound at index 1.
   */
  private void runDelete(SharedSQLiteStatement statement, long arg) {
    __db.assertNotSuspendingTransaction();
    // Acquire hands out the shared statement, which must be returned through release so later
    // calls can reuse it.
    final SupportSQLiteStatement _stmt = statement.acquire();
    _stmt.bindLong(1, arg);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // release runs even when the delete throws, so the shared statement is never left checked
      // out.
      statement.release(_stmt);
    }
  }

  @Override
  public List<LoginHistoryEntry> getLoginHistory(final String ssid, final String accessProcedure) {
    // The 2 is the number of placeholders, and it must match the two bindings below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(
        "SELECT * FROM amionHistory WHERE ssid = ? AND authMethod = ? ORDER BY timestamp DESC", 2);
    if (ssid == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, ssid);
    }
    if (accessProcedure == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, accessProcedure);
    }
    __db.assertNotSuspendingTransaction();
    // false asks for the cursor as is, without copying it, and null means the query cannot be
    // cancelled.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Throws IllegalArgumentException if the result set has no column with this name.
      final int _timestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cloc = CursorUtil.getColumnIndexOrThrow(_cursor, "clocHash");
      final int _kloc = CursorUtil.getColumnIndexOrThrow(_cursor, "klocHash");
      final int _auth = CursorUtil.getColumnIndexOrThrow(_cursor, "authMethod");
      final int _ssid = CursorUtil.getColumnIndexOrThrow(_cursor, "ssid");
      final int _code = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCode");
      final int _ttl = CursorUtil.getColumnIndexOrThrow(_cursor, "ttl");
      final List<LoginHistoryEntry> _result = new ArrayList<LoginHistoryEntry>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // The argument order follows the constructor (ssid, authMethod, timestamp, ttl, errorCode,
        // cloc, kloc), not the column order.
        _result.add(new LoginHistoryEntry(_cursor.getString(_ssid), _cursor.getString(_auth),
            _cursor.getLong(_timestamp), _cursor.getLong(_ttl), _cursor.getInt(_code),
            _cursor.getString(_cloc), _cursor.getString(_kloc)));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getAllCount() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM amionHistory", 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Yields 0 if the cursor has no first row.
      return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
