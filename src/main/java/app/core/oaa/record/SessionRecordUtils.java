package app.core.oaa.record;

import android.content.Context;

import app.core.model.AccessType;

import com.sollevel.auth.AuthCredentials;

import com.google.gson.Gson;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.oaa.data.SessionData;

import java.util.Iterator;
import java.util.Map;

/**
 * Helpers of the open-access records.
 */
public class SessionRecordUtils
{
    /** Most characters the stored session record may hold; the oldest sessions go first. */
    static final int MAX_RECORD_CHARS = 64 * 1024;

    public static void checkRecordSizeExceeded(Context context, String record)
    {
        if (record == null || record.length() <= MAX_RECORD_CHARS)
            return;
        Map<String, SessionData> map = SessionRecordStore.getInstance().sessions(record);
        Gson gson = new Gson();
        String trimmed = record;
        for (Iterator<String> it = map.keySet().iterator(); it.hasNext() && trimmed.length() > MAX_RECORD_CHARS;)
        {
            ConnectionLog.e("SMC.OAA.SessionRecordUtils", "record size exceeded, dropping session ", it.next());
            it.remove();
            trimmed = gson.toJson(map);
        }
        RecordPreferences.setRecord(context, trimmed);
    }

    /**
     * Whether the auth record is an open-access one: a network the profile lists with no login of
     * its own (access type Other), whose sessions the OAA server authorizes and records.
     */
    public static boolean isOpenAccess(AuthCredentials authCredentials)
    {
        return authCredentials != null && authCredentials.getAuthMethod() == AccessType.Other;
    }

    /** The session id's two-character signature prefix ("1M", "0D", "0U", ...), or null. */
    public static String getPrefixFromSessionId(String sessionId)
    {
        return (sessionId == null || sessionId.length() < 2) ? null : sessionId.substring(0, 2);
    }
}
