package app.core.oaa.record;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Where the open-access records live between uploads: the session record (JSON, see
 * SessionRecordStore) and the session start times, in the SharedPreferences "oaa_records".
 */
public class RecordPreferences
{
    private static final String PREFS = "oaa_records";
    private static final String RECORD = "sessionRecord";
    private static final String START_DATA = "sessionStartData";

    private static SharedPreferences prefs(Context context)
    {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getRecord(Context context)
    {
        return prefs(context).getString(RECORD, null);
    }

    public static boolean setRecord(Context context, String record)
    {
        return prefs(context).edit().putString(RECORD, record).commit();
    }

    public static String getSessionStartData(Context context)
    {
        return prefs(context).getString(START_DATA, null);
    }

    public static void setSessionStartData(Context context, String startData)
    {
        prefs(context).edit().putString(START_DATA, startData).commit();
    }
}
