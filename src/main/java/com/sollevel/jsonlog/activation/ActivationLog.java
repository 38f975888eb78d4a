/*
 * Static logging front for activation work, keyed by one transaction id shared by all callers. The
 * level methods pass a fixed level number, the message and the current id to AppLogger.
 * incrementCounter bumps a counter persisted in AppSettings and turns it into a new id. collectLog
 * hands finished text to JsonLogger under the "activation" category and then clears the id. The
 * settings and JSON logger lookups use the context stored by createInstance.
 */
package com.sollevel.jsonlog.activation;

import android.content.Context;

import app.connectivity.profile.AppSettings;
import app.connectivity.util.AppLogger;
import app.connectivity.util.Branding;

import com.sollevel.jsonlog.JsonLogger;
import com.sollevel.jsonlog.LogType;

public class ActivationLog{

    private static Context appContext;

    /**
     * Null until incrementCounter or resetTransactionId first assigns it; each log call attaches
     * whatever value it holds at that moment.
     */
    private static String transactionId;

    private static void log(int type, String message, Object... args) {
        AppLogger.log(type, message, transactionId, args);
    }

    public static void collectLog(String log) {
        JsonLogger.getInstance(appContext).collectLogs("activation",
                transactionId, log);
        // Cleared after collection so later messages are not tagged with the finished transaction.
        resetTransactionId();
    }

    public static void createInstance(Context context) {
        appContext = context;
    }

    public static void debug(String message, Object... args) {
        log(3, message, args);
    }

    public static void error(String message, Object... args) {
        log(6, message, args);
    }

    public static String getTransactionId() {
        return transactionId;
    }

    public static void info(String message, Object... args) {
        log(4, message, args);
    }

    /**
     * Synchronized so the read, add and store on the persisted counter cannot interleave between
     * two callers of this method; e.g. a stored 41 becomes 42 and the id becomes the ACTIVATION
     * type's string followed by 42.
     */
    public synchronized static void incrementCounter() {
        int counter = AppSettings.getInstance(appContext).getActivationLogCounter();
        counter = counter + 1;
        AppSettings.getInstance(appContext).addActivationLogCounter(counter);
        transactionId = LogType.ACTIVATION.toString() + counter;
    }

    public static void resetTransactionId() {
        transactionId = "";
    }

    public static void v(String message, Object... args) {
        log(2, message, args);
    }

    public static void warn(String message, Object... args) {
        log(5, message, args);
    }

    public static void infoFiltered(int levelToFilter, String messageTag, Object... messages)
    {

        // Joins the messages, lets Branding filter the text for levelToFilter, and logs the result
        // at level 4 with levelToFilter passed as an extra argument.
        String filtered  = AppLogger.getConcatenatedString(messages);
        String msg = Branding.getLogFilteredString(filtered, levelToFilter);
        AppLogger.log(4, messageTag, transactionId, msg, levelToFilter);
    }

}
