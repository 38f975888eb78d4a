/*
 * A process-wide SQLiteOpenHelper over om_usage.db with three tables. The network and process
 * tx/rx tables are created here but are reached by others through getDatabase. The connection
 * history is written and read by this class itself: addConnectionRecord maps each ConnectionRecord
 * getter to one column, getClientHistory builds a parameterized query and maps rows back by column
 * position, and purge deletes rows by sys_time age. The schema is version 1, and onUpgrade changes
 * nothing.
 */
package app.core.usage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.connectivity.profile.ConnectionRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's usage database: network and process byte counters (written by the stores in
 * app.usage.storage) and the history of connection attempts (one ConnectionRecord a row).
 */
public class UsageDatabase extends SQLiteOpenHelper
{
    public static final String NETWORK_TABLE = "network_usage";
    public static final String PROCESS_TABLE = "process_usage";
    private static final String HISTORY_TABLE = "connection_history";
    /**
     * 24*60*60*1000 = 86,400,000 ms. It is a long, so days * DAY_MS is computed in long and does
     * not overflow int.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static UsageDatabase instance;

    public static synchronized UsageDatabase getInstance(Context context)
    {
        if (instance == null)
        {
            // The application context keeps the singleton from holding on to an Activity.
            instance = new UsageDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private UsageDatabase(Context context)
    {
        super(context, "om_usage.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE " + NETWORK_TABLE + " (date TEXT NOT NULL, type TEXT NOT NULL, tx INTEGER, rx INTEGER)");
        db.execSQL("CREATE TABLE " + PROCESS_TABLE + " (date TEXT NOT NULL, app TEXT, package TEXT NOT NULL, tx INTEGER, rx INTEGER)");
        db.execSQL("CREATE TABLE " + HISTORY_TABLE + " (ssid TEXT, bssid TEXT, timestamp TEXT, dir_id TEXT,"
                + " status INTEGER, status_code INTEGER, latitude REAL, longitude REAL, connect_mode INTEGER,"
                + " require_auth INTEGER, rtn_status INTEGER, cred_status INTEGER, sys_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    public SQLiteDatabase getDatabase()
    {
        return getWritableDatabase();
    }

    /** Drops connection history older than the given number of days. */
    public void purge(int days) throws SQLException
    {
        // The cutoff is now minus days*DAY_MS. For example, 7 days gives now − 604,800,000, and
        // rows with a smaller sys_time go. The bound string is compared as a number because
        // sys_time has INTEGER affinity. Passing 0 removes all rows older than now.
        getWritableDatabase().delete(HISTORY_TABLE, "sys_time < ?",
                new String[] {Long.toString(System.currentTimeMillis() - days * DAY_MS)});
    }

    public void addConnectionRecord(ConnectionRecord r)
    {
        ContentValues v = new ContentValues();
        v.put("ssid", r.getSsid());
        v.put("bssid", r.getBssid());
        v.put("timestamp", r.getTimeStamp());
        v.put("dir_id", r.getDirId());
        v.put("status", r.getConnectionStatus());
        v.put("status_code", r.getConnectionStatusCode());
        v.put("latitude", r.getLatitude());
        v.put("longitude", r.getLongitude());
        v.put("connect_mode", r.getConnect_mode());
        v.put("require_auth", r.getRequreAuth());
        v.put("rtn_status", r.getRtnStatus());
        v.put("cred_status", r.getCredStatus());
        v.put("sys_time", r.getSysTime());
        getWritableDatabase().insert(HISTORY_TABLE, null, v);
    }

    /**
     * Connection records of the ssid, restricted to the given access points when bssids is not
     * empty; at most maxRecords (0: all), newest first when newestFirst.
     */
    public Iterable<ConnectionRecord> getClientHistory(String ssid, List<String> bssids, int maxRecords, boolean newestFirst)
    {
        StringBuilder where = new StringBuilder("ssid = ?");
        List<String> args = new ArrayList<String>();
        args.add(ssid);
        if (bssids != null && !bssids.isEmpty())
        {
            where.append(" AND bssid IN (");
            // For bssids [a, b] the clause becomes "ssid = ? AND bssid IN (?,?)" with the args
            // [ssid, a, b]. Each value is appended in the same order as its placeholder.
            for (int i = 0; i < bssids.size(); i++)
            {
                where.append(i == 0 ? "?" : ",?");
                args.add(bssids.get(i));
            }
            where.append(")");
        }
        List<ConnectionRecord> records = new ArrayList<ConnectionRecord>();
        // A limit of null returns every row, so any maxRecords of 0 or below means no limit.
        Cursor c = getReadableDatabase().query(HISTORY_TABLE, null, where.toString(), args.toArray(new String[0]),
                null, null, "sys_time " + (newestFirst ? "DESC" : "ASC"), maxRecords > 0 ? Integer.toString(maxRecords) : null);
        try
        {
            while (c.moveToNext())
            {
                // The null projection returns the columns in onCreate order (0 ssid, 1 bssid, 2
                // timestamp, 3 dir_id …). The constructor takes bssid fourth, so reordering the
                // table's columns would break this mapping.
                records.add(new ConnectionRecord(c.getString(0), c.getString(2), c.getString(3), c.getString(1),
                        c.getInt(4), c.getInt(5), c.getDouble(6), c.getDouble(7), c.getInt(8), c.getInt(9),
                        c.getInt(10), c.getInt(11), c.getLong(12)));
            }
        }
        finally
        {
            // Closing in finally releases the cursor even when reading a row throws.
            c.close();
        }
        return records;
    }
}
