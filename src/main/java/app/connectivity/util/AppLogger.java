package app.connectivity.util;

import android.util.Log;

import app.util.Logger2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Logs SDK lines to logcat through Logger2 and keeps the lines of each transaction (connection,
 * activation, ...) until JsonLogger collects them with {@link #takeTransactionLines}.
 */
public final class AppLogger {
    private static final int MAX_LINES_PER_TRANSACTION = 1000;
    private static final Map<String, List<String>> transactionLines = new HashMap<>();

    private AppLogger() { }

    public static void i(String tag, Object... parts) {
        Logger2.i(tag, parts);
    }

    public static void e(String tag, Object... parts) {
        Logger2.e(tag, parts);
    }

    public static void d(String tag, Object... parts) {
        Logger2.d(tag, parts);
    }

    /** The parts joined without separators; null parts are skipped. */
    public static String getConcatenatedString(Object... parts) {
        StringBuilder sb = new StringBuilder();
        if (parts != null) {
            for (Object part : parts) {
                if (part != null) sb.append(part);
            }
        }
        return sb.toString();
    }

    /** Logs at the android.util.Log level and keeps the line under the transaction id. */
    public static void log(int level, String tag, String transactionId, String message) {
        write(level, tag, transactionId, message, false);
    }

    /** As log(level, tag, transactionId, message); the message was filtered at levelToFilter. */
    public static void log(int level, String tag, String transactionId, String message, int levelToFilter) {
        write(level, tag, transactionId, message, false);
    }

    public static void log(int level, String tag, String transactionId, Object... parts) {
        write(level, tag, transactionId, getConcatenatedString(parts), false);
    }

    /**
     * Keeps the line with a time stamp under the transaction id; with timestampOnly it is kept
     * only there and not written to logcat.
     */
    public static void logTS(int level, boolean timestampOnly, String tag, String transactionId, String message) {
        String stamped = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " " + message;
        write(level, tag, transactionId, stamped, timestampOnly);
    }

    /** Removes and returns the lines kept for the transaction (empty when there are none). */
    public static synchronized List<String> takeTransactionLines(String transactionId) {
        List<String> lines = transactionLines.remove(transactionId);
        return lines == null ? new ArrayList<String>() : lines;
    }

    private static void write(int level, String tag, String transactionId, String message, boolean keepOnly) {
        if (!keepOnly) {
            if (transactionId == null || transactionId.isEmpty()) {
                Logger2.log(level, tag, message);
            } else {
                Logger2.log(level, tag, "[", transactionId, "] ", message);
            }
        }
        if (transactionId == null || transactionId.isEmpty()) return;
        synchronized (AppLogger.class) {
            List<String> lines = transactionLines.get(transactionId);
            if (lines == null) {
                lines = new ArrayList<>();
                transactionLines.put(transactionId, lines);
            }
            if (lines.size() < MAX_LINES_PER_TRANSACTION) {
                lines.add(levelName(level) + "/" + tag + ": " + message);
            }
        }
    }

    private static String levelName(int level) {
        switch (level) {
            case Log.VERBOSE: return "V";
            case Log.DEBUG: return "D";
            case Log.INFO: return "I";
            case Log.WARN: return "W";
            default: return "E";
        }
    }
}
