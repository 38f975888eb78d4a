package app.usage.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.core.usage.UsageDatabase;
import app.usage.DataUsage;
import app.usage.NetworkUsage;
import app.usage.UsageDates;
import app.usage.UsageTracker;

/**
 * Wi-Fi and mobile (MDS) byte counts. The running deltas since the last time boundary are kept in
 * memory and added to the database, one row a type and write, at each boundary; consolidate folds
 * the rows of each earlier day into one.
 */
public class NetworkUsageStore
{
    private static NetworkUsageStore instance;

    private final UsageDatabase db;
    private final UsageTracker wifi = new UsageTracker(UsageTracker.WIFI_TYPE, "network");
    private final UsageTracker mds = new UsageTracker(UsageTracker.MDS_TYPE, "network");

    public static synchronized NetworkUsageStore getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new NetworkUsageStore(context);
        }
        return instance;
    }

    private NetworkUsageStore(Context context)
    {
        db = UsageDatabase.getInstance(context);
    }

    public synchronized void updateCounters(DataUsage wifiSample, DataUsage mdsSample)
    {
        if (wifiSample != null)
            wifi.updateCounters(wifiSample);
        if (mdsSample != null)
            mds.updateCounters(mdsSample);
    }

    public synchronized void setLastWifiCounters(DataUsage sample)
    {
        wifi.setLastCounters(sample);
    }

    public synchronized void setLastMdsCounters(DataUsage sample)
    {
        mds.setLastCounters(sample);
    }

    /** Writes the counts gathered since the last boundary under the given day and starts over. */
    public synchronized void handleTimeBoundary(String date)
    {
        write(date, UsageTracker.WIFI_TYPE, wifi);
        write(date, UsageTracker.MDS_TYPE, mds);
    }

    /**
     * Stored usage of one type ("WiFi" or "MDS") from startDate to endDate (day keys, both
     * included), plus what is not yet written when the range holds today.
     */
    public synchronized NetworkUsage getNetworkUsage(String startDate, String endDate, String type)
    {
        long tx = 0, rx = 0;
        Cursor c = db.getDatabase().rawQuery("SELECT SUM(tx), SUM(rx) FROM " + UsageDatabase.NETWORK_TABLE
                + " WHERE type = ? AND date >= ? AND date <= ?", new String[] {type, startDate, endDate});
        try
        {
            if (c.moveToFirst())
            {
                tx = c.getLong(0);
                rx = c.getLong(1);
            }
        }
        finally
        {
            c.close();
        }
        String today = UsageDates.getCurrentDateString();
        if (startDate.compareTo(today) <= 0 && endDate.compareTo(today) >= 0)
        {
            UsageTracker pending = UsageTracker.MDS_TYPE.equals(type) ? mds : wifi;
            tx += pending.getBytesTx();
            rx += pending.getBytesRx();
        }
        return new NetworkUsage(endDate, null, tx, rx);
    }

    public synchronized void purge(int days)
    {
        db.getDatabase().delete(UsageDatabase.NETWORK_TABLE, "date < ?", new String[] {UsageDates.getDateStringDaysAgo(days)});
    }

    /** Folds the rows of every day before the given day into one row a day and type. */
    public synchronized void consolidate(String date)
    {
        SQLiteDatabase d = db.getDatabase();
        d.beginTransaction();
        try
        {
            d.execSQL("CREATE TEMP TABLE net_sum AS SELECT date, type, SUM(tx) AS tx, SUM(rx) AS rx FROM "
                    + UsageDatabase.NETWORK_TABLE + " WHERE date < ? GROUP BY date, type", new Object[] {date});
            d.delete(UsageDatabase.NETWORK_TABLE, "date < ?", new String[] {date});
            d.execSQL("INSERT INTO " + UsageDatabase.NETWORK_TABLE + " SELECT date, type, tx, rx FROM net_sum");
            d.execSQL("DROP TABLE net_sum");
            d.setTransactionSuccessful();
        }
        finally
        {
            d.endTransaction();
        }
    }

    private void write(String date, String type, UsageTracker tracker)
    {
        if (tracker.getTotalBytes() > 0)
        {
            ContentValues v = new ContentValues();
            v.put("date", date);
            v.put("type", type);
            v.put("tx", tracker.getBytesTx());
            v.put("rx", tracker.getBytesRx());
            db.getDatabase().insert(UsageDatabase.NETWORK_TABLE, null, v);
        }
        // the baseline (last OS reading) stays, only the gathered counts start over
        tracker.reset();
    }
}
