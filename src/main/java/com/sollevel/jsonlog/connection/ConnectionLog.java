/*
 * Static logger for connection attempts that tags each message with a per-attempt transaction id.
 * incrementCounter advances a counter persisted in AppSettings and builds the id from the
 * CONNECTION log type. The tag-based methods and the diagnostic variants send text plus that id to
 * AppLogger. collectLog records the status code, hands the finished log, client info and a clone
 * of the packet counters to JsonLogger under "connection", and then clears the id. The long-named
 * methods at the end only forward to the short ones.
 */
package com.sollevel.jsonlog.connection;

import android.content.Context;

import app.connectivity.model.ConnectionProgress;
import app.connectivity.profile.AppSettings;
import app.core.accumulator.Accumulator;
import app.connectivity.util.AppLogger;
import app.connectivity.util.Branding;

import com.sollevel.jsonlog.JsonLogger;
import com.sollevel.jsonlog.LogType;

public class ConnectionLog
{

    private static Context appContext;

    /**
     * Starts empty, so messages logged before incrementCounter carry an empty id.
     */
    private static String transactionId = "";

    private static void log(int type, String tag, Object... messages)
    {
        // The public methods pass an already concatenated string, so here the varargs usually hold
        // that single string.
        String connectionInfo = AppLogger.getConcatenatedString(messages);
		AppLogger.log(type, tag, transactionId, connectionInfo);
    }

    /**
     * Collect the log related to this transaction
     */
    public static void collectLog(String log, String clientInfo, Accumulator accumulatedPacketCounters,
                                  ConnectionProgress state, int statusCode)
    {
        // Logged before the id is reset, so this line still carries the transaction's id.
        i("ConnectionLog", String.format("SQM ConnectionStatusCode=%s", statusCode));
        // Only used for login failure/success
        boolean isLoginAttempt = (state == ConnectionProgress.LOGIN_FAILED) || (state == ConnectionProgress.LOGIN_SUCCESS);
        // accumulatedPacketCounters must be non-null because clone is called on it; the logger
        // receives the clone, not the caller's object.
        JsonLogger.getInstance(appContext).collectLogs("connection",
                transactionId, log, clientInfo, null, accumulatedPacketCounters.clone(), isLoginAttempt, true);
        resetTransactionId();
    }

    public static void createInstance(Context context)
    {
        appContext = context;
    }

    public static void d(String tag, Object... message)
    {
        log(3, tag, AppLogger.getConcatenatedString(message));
    }

    public static void e(String tag, Object... message)
    {
        log(6, tag, AppLogger.getConcatenatedString(message));
    }

    public static String getTransactionId()
    {
        return transactionId;
    }

    public static void i(String tag, Object... message)
    {
        log(4, tag, AppLogger.getConcatenatedString(message));
    }

    /**
     * Synchronized around the read, add and store of the persisted counter; e.g. a stored 7
     * becomes 8 and the id becomes the CONNECTION type's string followed by 8. The return value is
     * always 0, so callers read the new id through getTransactionId.
     */
    public synchronized static int incrementCounter()
    {
        int counter = AppSettings.getInstance(appContext).getConnectionLogCounter();
        counter = counter + 1;
        AppSettings.getInstance(appContext).addConnectionLogCounter(counter);
        transactionId = LogType.CONNECTION.toString() + counter;
        return 0;
    }

    private static void logWithTimestamp(int level , boolean timestampOnly, String tag, Object... logs)
    {
        String message = AppLogger.getConcatenatedString(logs);
        // timestampOnly is passed through unchanged: logDiagInfo sends false and logDiagInfoEx
        // sends true, both at level 4.
        AppLogger.logTS(level, timestampOnly, tag, transactionId, message);
    }

    public static void logDiagInfo(String tag, Object... logs)
    {
           logWithTimestamp(4, false, tag , AppLogger.getConcatenatedString(logs));
    }

   public static void logDiagInfoEx(String tag, Object... logs)
    {
        logWithTimestamp(4, true, tag , AppLogger.getConcatenatedString(logs));
    }

    public static void resetTransactionId()
    {
        transactionId = "";
    }

    public static void v(String tag, Object... message)
    {
        log(2, tag, AppLogger.getConcatenatedString(message));
    }

    public static void w(String tag, Object... message)
    {
        log(5, tag, AppLogger.getConcatenatedString(message));
    }

    public static void i(int levelToFilter, String messageTag, Object... messages)
    {

        // Joins the messages, lets Branding filter the text for levelToFilter, and logs it at
        // level 4 with levelToFilter as an extra argument.
        String filtered  = AppLogger.getConcatenatedString(messages);
        String msg = Branding.getLogFilteredString(filtered, levelToFilter);
        AppLogger.log(4, messageTag, transactionId, msg, levelToFilter);
    }

    /**
     * These aliases give this class the same method names as ActivationLog; each forwards its
     * arguments unchanged to the short form.
     */
    public static void info(String tag, Object... message) { i(tag, message); }
    public static void warn(String tag, Object... message) { w(tag, message); }
    public static void error(String tag, Object... message) { e(tag, message); }
    public static void debug(String tag, Object... message) { d(tag, message); }
    public static void infoFiltered(int levelToFilter, String tag, Object... message) { i(levelToFilter, tag, message); }

}
