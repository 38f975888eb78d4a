/*
 * Accumulates per-process sent and received byte counts in memory and persists them as dated rows
 * in UsageDatabase's process table. updateCounters feeds each sample to a UsageTracker kept per
 * process key. handleTimeBoundary inserts one row for each listed process that has nonzero counts
 * and then resets its tracker. purge deletes rows dated before a number of days ago, and
 * consolidate merges each earlier day's rows per package. Every public method synchronizes on the
 * single instance, so sampling and writing never interleave.
 */
package app.usage.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.core.usage.UsageDatabase;
import app.usage.ProcessUsage;
import app.usage.UsageDates;
import app.usage.UsageTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-process byte counts (TrafficStats per UID). Deltas since the last boundary are kept per
 * process key in memory and written, one row a process, at each time boundary.
 */
public class ProcessUsageStore
{
    private static ProcessUsageStore instance;

    private final UsageDatabase db;
    /**
     * Keyed by ProcessUsage.getKey(). An entry is created on the first sample of a key and is
     * never removed here, so a process keeps its tracker across boundaries.
     */
    private final Map<String, UsageTracker> trackers = new HashMap<String, UsageTracker>();

    public static synchronized ProcessUsageStore getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new ProcessUsageStore(context);
        }
        return instance;
    }

    private ProcessUsageStore(Context context)
    {
        db = UsageDatabase.getInstance(context);
    }

    public synchronized void updateCounters(ArrayList<ProcessUsage> samples)
    {
        for (ProcessUsage sample : samples)
        {
            // A key seen for the first time gets its own tracker, named by that key with the
            // category "process".
            UsageTracker tracker = trackers.get(sample.getKey());
            if (tracker == null)
            {
                tracker = new UsageTracker(sample.getKey(), "process");
                trackers.put(sample.getKey(), tracker);
            }
            tracker.updateCounters(sample);
        }
    }

    /** Writes each listed process's counts gathered since the last boundary under the given day. */
    public synchronized void handleTimeBoundary(String date, ArrayList<ProcessUsage> samples)
    {
        // Only processes present in samples are written. A tracker whose key is missing from the
        // list keeps its counts until a later boundary lists it.
        if (samples == null)
            return;
        for (ProcessUsage sample : samples)
        {
            UsageTracker tracker = trackers.get(sample.getKey());
            // A zero total writes no row and leaves the tracker untouched. The app and package
            // names come from the sample, the counts from the tracker.
            if (tracker != null && tracker.getTotalBytes() > 0)
            {
                ContentValues v = new ContentValues();
                v.put("date", date);
                v.put("app", sample.getAppName());
                v.put("package", sample.getPackageName());
                v.put("tx", tracker.getBytesTx());
                v.put("rx", tracker.getBytesRx());
                db.getDatabase().insert(UsageDatabase.PROCESS_TABLE, null, v);
                // The reset comes after the insert, so the next boundary's row holds only what was
                // gathered since this one.
                tracker.reset();
            }
        }
    }

    public synchronized void purge(int days)
    {
        // The string comparison works because day keys are "yyyy-MM-dd". For example, with days
        // 30, rows dated before the day 30 days ago are removed and rows of that day remain.
        db.getDatabase().delete(UsageDatabase.PROCESS_TABLE, "date < ?", new String[] {UsageDates.getDateStringDaysAgo(days)});
    }

    /** Folds the rows of every day before the given day into one row a day and process. */
    public synchronized void consolidate(String date)
    {
        SQLiteDatabase d = db.getDatabase();
        // The statements run in one transaction so the delete and the reinsert land together. If
        // any statement throws, endTransaction runs without setTransactionSuccessful and
        // everything rolls back.
        d.beginTransaction();
        try
        {
            // Grouping by date and package merges a package's rows of one day even when their app
            // names differ; the merged row keeps the largest app name. For example, two rows with
            // tx 100 and 250 become one row with tx 350. Rows dated on or after the given day are
            // left alone.
            d.execSQL("CREATE TEMP TABLE proc_sum AS SELECT date, MAX(app) AS app, package, SUM(tx) AS tx, SUM(rx) AS rx FROM "
                    + UsageDatabase.PROCESS_TABLE + " WHERE date < ? GROUP BY date, package", new Object[] {date});
            d.delete(UsageDatabase.PROCESS_TABLE, "date < ?", new String[] {date});
            // The insert names no columns, so it relies on the process table's columns being date,
            // app, package, tx, rx in that order.
            d.execSQL("INSERT INTO " + UsageDatabase.PROCESS_TABLE + " SELECT date, app, package, tx, rx FROM proc_sum");
            // The temp table is dropped inside the transaction so the next consolidate can create
            // proc_sum again.
            d.execSQL("DROP TABLE proc_sum");
            d.setTransactionSuccessful();
        }
        finally
        {
            d.endTransaction();
        }
    }
}
