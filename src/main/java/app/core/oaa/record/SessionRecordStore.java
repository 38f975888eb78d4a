/*
 * Parses the JSON text on every call and keeps no copy of its own. Each change therefore
 * serializes the whole edited map, and the caller must store the returned text for the change to
 * last. Both maps are LinkedHashMaps, so their iteration order is the order in which sessions were
 * first added. A session entry exists only while it holds auth or stop params: entry creates it on
 * the first add, and dropIfEmpty removes it once both are cleared.
 */
package app.core.oaa.record;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sollevel.oaa.data.AuthRequestParams;
import com.sollevel.oaa.data.SessionData;
import com.sollevel.oaa.data.SessionStopRequestParams;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and edits the open-access records, kept as JSON text: the session record (session id to
 * SessionData, in the order added) and the start data (session id to start time in ms). Each
 * change returns the new text to store, or null when nothing changed.
 */
public class SessionRecordStore
{
    /**
     * Lazily created under the class lock by getInstance. The store holds only a Gson, so sharing
     * one instance keeps no per-caller state.
     */
    private static SessionRecordStore instance;
    private final Gson gson = new Gson();

    public static synchronized SessionRecordStore getInstance()
    {
        if (instance == null)
            instance = new SessionRecordStore();
        return instance;
    }

    Map<String, SessionData> sessions(String record)
    {
        // Null or empty text parses to null rather than throwing. JSON that is not a map of
        // SessionData throws from Gson.
        Map<String, SessionData> map = (record == null || record.isEmpty()) ? null
                : gson.<Map<String, SessionData>>fromJson(record, new TypeToken<LinkedHashMap<String, SessionData>>() {}.getType());
        // A missing record becomes an empty map, so callers always get a map they can edit.
        return map == null ? new LinkedHashMap<String, SessionData>() : map;
    }

    private Map<String, Long> startTimes(String startData)
    {
        Map<String, Long> map = (startData == null || startData.isEmpty()) ? null
                : gson.<Map<String, Long>>fromJson(startData, new TypeToken<LinkedHashMap<String, Long>>() {}.getType());
        return map == null ? new LinkedHashMap<String, Long>() : map;
    }

    public boolean hasSessionAuthRecord(String record, String sessionId)
    {
        SessionData data = sessions(record).get(sessionId);
        return data != null && data.getAuthRequestParams() != null;
    }

    /** -1 when no start is recorded for the session. */
    public long getStartTime(String startData, String sessionId)
    {
        Long time = startTimes(startData).get(sessionId);
        // The boxed start time is unboxed here. The -1 marker assumes a real start time is never
        // -1.
        return time == null ? -1 : time;
    }

    public String addStartTime(String startData, String sessionId, long timeMs)
    {
        Map<String, Long> map = startTimes(startData);
        map.put(sessionId, timeMs);
        // Always returns new text, even when the session already had this very time.
        return gson.toJson(map);
    }

    public String removeStartTime(String startData, String sessionId)
    {
        Map<String, Long> map = startTimes(startData);
        // For example, removing "s1" from {"s1":5} returns "{}", while removing an unknown id
        // returns null so nothing needs to be written.
        return map.remove(sessionId) == null ? null : gson.toJson(map);
    }

    /** Sessions with something still to send; null when there are none. */
    public Iterator<String> getPendingSessionIds(String record)
    {
        Map<String, SessionData> map = sessions(record);
        // The iterator runs over a freshly parsed map, so removing through it does not change the
        // stored text.
        return map.isEmpty() ? null : map.keySet().iterator();
    }

    public SessionData getSessionData(String record, String sessionId)
    {
        return sessions(record).get(sessionId);
    }

    public String addAuthRequestParams(String record, String sessionId, AuthRequestParams params, String dialerId, String counter)
    {
        Map<String, SessionData> map = sessions(record);
        // Creates the session entry on its first add. A later add replaces that params field and
        // the dialer id and counter.
        SessionData data = entry(map, sessionId);
        data.setAuthRequestParams(params);
        data.setDialer(dialerId, counter);
        return gson.toJson(map);
    }

    public String removeAuthRequestParams(String record, String sessionId)
    {
        Map<String, SessionData> map = sessions(record);
        SessionData data = map.get(sessionId);
        // Returns null when there is nothing to remove, which tells the caller no write is needed.
        if (data == null || data.getAuthRequestParams() == null)
            return null;
        data.setAuthRequestParams(null);
        // For example, a session that had auth params only is dropped from the map, while one that
        // still has stop params stays.
        dropIfEmpty(map, data);
        return gson.toJson(map);
    }

    public String addSessionStopRequestParams(String record, String sessionId, SessionStopRequestParams params, String dialerId, String counter)
    {
        Map<String, SessionData> map = sessions(record);
        SessionData data = entry(map, sessionId);
        data.setSessionStopRequestParams(params);
        data.setDialer(dialerId, counter);
        return gson.toJson(map);
    }

    public String removeSessionStopRequestParams(String record, String sessionId)
    {
        Map<String, SessionData> map = sessions(record);
        SessionData data = map.get(sessionId);
        if (data == null || data.getSessionStopRequestParams() == null)
            return null;
        data.setSessionStopRequestParams(null);
        dropIfEmpty(map, data);
        return gson.toJson(map);
    }

    /**
     * The new SessionData takes the key as its id, which dropIfEmpty later uses to remove it.
     */
    private static SessionData entry(Map<String, SessionData> map, String sessionId)
    {
        SessionData data = map.get(sessionId);
        if (data == null)
        {
            data = new SessionData(sessionId);
            map.put(sessionId, data);
        }
        return data;
    }

    /**
     * Removes by the data's own session id, so it relies on that id matching the map key.
     */
    private static void dropIfEmpty(Map<String, SessionData> map, SessionData data)
    {
        if (data.getAuthRequestParams() == null && data.getSessionStopRequestParams() == null)
            map.remove(data.getSessionId());
    }
}
