/*
 * Room-backed data access for the AccessPoint table: a bulk upsert, two deletes and a live query
 * over all rows. Each write runs on the caller's thread inside a transaction that commits only if
 * the statement completes. The delete statements are compiled once, borrowed with acquire and
 * returned with release in a finally block. getAll returns LiveData whose query the database's
 * invalidation tracker re-runs whenever AccessPoint changes, mapping each row back into an
 * AccessPoint.
 */
package com.pridevo.unifi.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pridevo.unifi.domain.AccessPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class AccessPointDao_Impl implements AccessPointDao {
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;
    private final SharedSQLiteStatement __preparedStmtOfDeleteForCountry;
    /**
     * Binds an AccessPoint's nine fields to an INSERT OR REPLACE, so a row with an existing id is
     * replaced rather than rejected.
     */
    private final EntityInsertionAdapter<AccessPoint> __insertionAdapterOfAccessPoint;
    private final RoomDatabase __db;

    public AccessPointDao_Impl(RoomDatabase roomDatabase) {
        this.__db = roomDatabase;
        this.__insertionAdapterOfAccessPoint = new EntityInsertionAdapter<AccessPoint>(roomDatabase) {
            @Override
            public String createQuery() {
                // The column order here fixes the bind indices 1 to 9 used in bind; changing one
                // means changing the other.
                return "INSERT OR REPLACE INTO `AccessPoint` (`id`,`title`,`city`,`category`,`address`,`type`,`lat`,`lng`,`countryId`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, AccessPoint value) {
                // Null strings are bound as SQL NULL; the schema declares id and type NOT NULL, so
                // a null in either is rejected by the database.
                if (value.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getId());
                }
                if (value.getTitle() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getTitle());
                }
                if (value.getCity() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getCity());
                }
                if (value.getCategory() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getCategory());
                }
                if (value.getAddress() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getAddress());
                }
                if (value.getType() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.getType());
                }
                // Bound directly as doubles, matching the REAL NOT NULL lat and lng columns.
                statement.bindDouble(7, value.getLat());
                statement.bindDouble(8, value.getLng());
                if (value.getCountryId() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, value.getCountryId());
                }
            }
        };
        // Shared statements are compiled once and reused; each acquire must be paired with a
        // release so later calls can use the statement.
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM AccessPoint";
            }
        };
        this.__preparedStmtOfDeleteForCountry = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                // Rows of type 'GOOGLE' survive a per-country delete. Example: for rows A (type
                // 'GOOGLE', country X) and B (any other type, country X), deleteForCountry("X")
                // removes only B.
                return "DELETE FROM AccessPoint WHERE type != 'GOOGLE' AND countryId = ?";
            }
        };
    }

    public void insertAll(List<? extends AccessPoint> accessPoints) {
        // The whole list goes in one transaction: if one row fails, setTransactionSuccessful is
        // never reached and every row is rolled back. An empty list commits with no change.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfAccessPoint.insert(accessPoints);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    public void deleteAll() {
        this.__db.assertNotSuspendingTransaction();
        // Acquired before the transaction and released in finally after it ends, even when the
        // delete throws.
        SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAll.acquire();
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    public void deleteForCountry(String id) {
        this.__db.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteForCountry.acquire();
        // A null id binds NULL, and countryId = NULL never matches, so nothing is deleted.
        if (id == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, id);
        }
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteForCountry.release(_stmt);
        }
    }

    public LiveData<List<AccessPoint>> getAll() {
        // The query has no bind arguments. It is captured by the callable and released only in
        // finalize, because the LiveData may run it many times.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM AccessPoint", 0);
        // The callable is re-run whenever AccessPoint changes while the LiveData is observed.
        return this.__db.getInvalidationTracker().createLiveData(new String[]{"AccessPoint"}, false, new Callable<List<AccessPoint>>() {
            public List<AccessPoint> call() throws Exception {
                Cursor _cursor = DBUtil.query(AccessPointDao_Impl.this.__db, statement, false, null);
                try {
                    // Indices are looked up once by name, so the SELECT * column order does not
                    // matter; a missing column throws.
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
                    int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "city");
                    int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
                    int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
                    int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
                    int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
                    int _cursorIndexOfCountryId = CursorUtil.getColumnIndexOrThrow(_cursor, "countryId");
                    // Sized to the row count; an empty table yields an empty list, not null.
                    List<AccessPoint> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        AccessPoint _item = new AccessPoint();
                        _item.setId(_cursor.getString(_cursorIndexOfId));
                        _item.setTitle(_cursor.getString(_cursorIndexOfTitle));
                        _item.setCity(_cursor.getString(_cursorIndexOfCity));
                        _item.setCategory(_cursor.getString(_cursorIndexOfCategory));
                        _item.setAddress(_cursor.getString(_cursorIndexOfAddress));
                        _item.setType(_cursor.getString(_cursorIndexOfType));
                        _item.setLat(_cursor.getDouble(_cursorIndexOfLat));
                        _item.setLng(_cursor.getDouble(_cursorIndexOfLng));
                        _item.setCountryId(_cursor.getString(_cursorIndexOfCountryId));
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Closed in finally so the cursor is freed even if mapping a row throws.
                    _cursor.close();
                }
            }

            protected void finalize() {
                statement.release();
            }
        });
    }
}
