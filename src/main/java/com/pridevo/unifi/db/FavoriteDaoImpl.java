/*
 * Implements the favourites DAO on Room. Two prebuilt statements serve the writes: an INSERT OR
 * REPLACE and a DELETE by id. Three queries return LiveData. Each query statement is acquired and
 * bound once per call, and the InvalidationTracker re-runs its Callable whenever the Favorite
 * table changes while the LiveData is observed. readFavorite maps each cursor row to a Favorite,
 * and each statement goes back to Room's pool only when its Callable is finalized.
 */
package com.pridevo.unifi.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * FavoriteDao over the Favorite table (same columns as AccessPoint). Reads are LiveData re-run
 * whenever the table changes; each write runs in its own transaction.
 */
public final class FavoriteDaoImpl implements FavoriteDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<Favorite> __insertionAdapterOfFavorite;
    private final EntityDeletionOrUpdateAdapter<Favorite> __deletionAdapterOfFavorite;

    public FavoriteDaoImpl(RoomDatabase roomDatabase) {
        this.__db = roomDatabase;
        // With REPLACE, a row that clashes on a unique key is deleted and this one is written in
        // its place, instead of the insert failing.
        this.__insertionAdapterOfFavorite = new EntityInsertionAdapter<Favorite>(roomDatabase) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `Favorite` (`id`,`title`,`city`,`category`,`address`,`type`,`lat`,`lng`,`countryId`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Favorite value) {
                // Indexes are 1-based and follow the column order of the INSERT, so changing one
                // needs the other.
                bindNullable(statement, 1, value.getId());
                bindNullable(statement, 2, value.getTitle());
                bindNullable(statement, 3, value.getCity());
                bindNullable(statement, 4, value.getCategory());
                bindNullable(statement, 5, value.getAddress());
                bindNullable(statement, 6, value.getType());
                // lat and lng are bound with bindDouble, never as NULL.
                statement.bindDouble(7, value.getLat());
                statement.bindDouble(8, value.getLng());
                bindNullable(statement, 9, value.getCountryId());
            }
        };
        // Matches on id alone: the other fields of the passed Favorite are ignored, and an id with
        // no row deletes nothing.
        this.__deletionAdapterOfFavorite = new EntityDeletionOrUpdateAdapter<Favorite>(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM `Favorite` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Favorite value) {
                bindNullable(statement, 1, value.getId());
            }
        };
    }

    /**
     * bindString does not accept null, so null strings are bound as SQL NULL instead.
     */
    private static void bindNullable(SupportSQLiteStatement statement, int index, String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }

    @Override
    public void insert(Favorite favorite) {
        // Room's guard against calling this blocking method inside a coroutine transaction.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfFavorite.insert(favorite);
            // Without this mark, endTransaction rolls the write back; an exception from the
            // adapter skips this line, so a failed write is undone.
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void delete(Favorite favorite) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // The count of deleted rows that handle returns is not used.
            this.__deletionAdapterOfFavorite.handle(favorite);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public LiveData<List<Favorite>> getAll() {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM Favorite", 0);
        // Watches the Favorite table; false runs the query outside a transaction. Each change
        // re-runs call and pushes the new list to observers.
        return this.__db.getInvalidationTracker().createLiveData(new String[]{"Favorite"}, false, new Callable<List<Favorite>>() {
            public List<Favorite> call() {
                Cursor _cursor = DBUtil.query(FavoriteDaoImpl.this.__db, statement, false, null);
                try {
                    List<Favorite> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        _result.add(readFavorite(_cursor));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // The LiveData may re-run call any number of times, so the shared statement is
            // released only when this Callable is garbage-collected.
            protected void finalize() {
                statement.release();
            }
        });
    }

    @Override
    public LiveData<List<String>> getAllIds() {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT id FROM Favorite", 0);
        return this.__db.getInvalidationTracker().createLiveData(new String[]{"Favorite"}, false, new Callable<List<String>>() {
            public List<String> call() {
                Cursor _cursor = DBUtil.query(FavoriteDaoImpl.this.__db, statement, false, null);
                try {
                    List<String> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        // Column 0 is id, the only column selected.
                        _result.add(_cursor.getString(0));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            protected void finalize() {
                statement.release();
            }
        });
    }

    @Override
    public LiveData<Favorite> getFavorite(String id, String type) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM Favorite WHERE id = ? AND type = ?", 2);
        // Bound once here and reused on every re-run, so the filter stays the id and type given to
        // this call.
        statement.bindString(1, id);
        statement.bindString(2, type);
        return this.__db.getInvalidationTracker().createLiveData(new String[]{"Favorite"}, false, new Callable<Favorite>() {
            public Favorite call() {
                Cursor _cursor = DBUtil.query(FavoriteDaoImpl.this.__db, statement, false, null);
                try {
                    // No matching row gives null.
                    return _cursor.moveToFirst() ? readFavorite(_cursor) : null;
                } finally {
                    _cursor.close();
                }
            }

            protected void finalize() {
                statement.release();
            }
        });
    }

    /**
     * Columns are found by name, so the column order of SELECT * does not matter, and a missing
     * column throws.
     */
    private static Favorite readFavorite(Cursor cursor) {
        Favorite item = new Favorite();
        item.setId(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "id")));
        item.setTitle(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "title")));
        item.setCity(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "city")));
        item.setCategory(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "category")));
        item.setAddress(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "address")));
        item.setType(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "type")));
        item.setLat(cursor.getDouble(CursorUtil.getColumnIndexOrThrow(cursor, "lat")));
        item.setLng(cursor.getDouble(CursorUtil.getColumnIndexOrThrow(cursor, "lng")));
        item.setCountryId(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "countryId")));
        return item;
    }
}
