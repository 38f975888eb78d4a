/*
 * Appends a JSON object for each credential check to a JSON array stored as one string under
 * "records", then trims the oldest so at most MAX_RECORDS remain. createRecord is synchronized on
 * the single instance, so appends made at the same time in this process do not overwrite each
 * other.
 */
package app.connectivity.diagnostics;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollevel.jsonlog.connection.ConnectionLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Diagnostic records of credential checks (result code and NAI, with the time), kept for support
 * in the SharedPreferences "diagnostic_records"; the newest 20 are kept.
 */
public class DiagnosticRecords
{
    private static final int MAX_RECORDS = 20;
    private static DiagnosticRecords instance;
    private final SharedPreferences prefs;

    private DiagnosticRecords(Context context)
    {
        prefs = context.getSharedPreferences("diagnostic_records", Context.MODE_PRIVATE);
    }

    public static synchronized DiagnosticRecords getInstance(Context context)
    {
        if (instance == null)
            instance = new DiagnosticRecords(context.getApplicationContext());
        return instance;
    }

    public synchronized void createRecord(String resultCode, String nai)
    {
        try
        {
            // A missing key reads as an empty array.
            JSONArray records = new JSONArray(prefs.getString("records", "[]"));
            records.put(new JSONObject().put("time", System.currentTimeMillis()).put("code", resultCode).put("nai", nai));
            JSONArray kept = new JSONArray();
            // Copying starts at length minus 20, so only the newest 20 survive. With 21 entries
            // after the append, index 0 is dropped and indexes 1 to 20 are kept.
            for (int i = Math.max(0, records.length() - MAX_RECORDS); i < records.length(); i++)
                kept.put(records.get(i));
            // apply writes to disk asynchronously, but the next getString already sees the new
            // value.
            prefs.edit().putString("records", kept.toString()).apply();
        }
        catch (Exception e)
        {
            // Any failure, such as stored text that is not a JSON array, is only logged, and the
            // stored records stay as they were.
            ConnectionLog.e("OM.DiagnosticRecords", "cannot store record: ", e.getMessage());
        }
    }
}
