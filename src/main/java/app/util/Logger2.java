package app.util;

import android.util.Log;

/**
 * SDK log facade. Each call takes a tag and any number of message parts, which are joined
 * without separators, and is written to logcat when its level is enabled.
 */
public final class Logger2 {
    private static final String TAG = "OM";

    private Logger2() { }

    /** The lowest android.util.Log level that is written (Log.VERBOSE .. Log.ASSERT). */
    public static int getLogLevel() {
        for (int level = Log.VERBOSE; level < Log.ASSERT; level++) {
            if (Log.isLoggable(TAG, level)) return level;
        }
        return Log.ASSERT;
    }

    public static void v(String tag, Object... parts) { log(Log.VERBOSE, tag, parts); }
    public static void d(String tag, Object... parts) { log(Log.DEBUG, tag, parts); }
    public static void i(String tag, Object... parts) { log(Log.INFO, tag, parts); }
    public static void w(String tag, Object... parts) { log(Log.WARN, tag, parts); }
    public static void e(String tag, Object... parts) { log(Log.ERROR, tag, parts); }

    /** Writes at an android.util.Log level when that level is enabled. */
    public static void log(int level, String tag, Object... parts) {
        if (level < getLogLevel()) return;
        StringBuilder sb = new StringBuilder();
        if (parts != null) {
            for (Object part : parts) sb.append(part);
        }
        Log.println(level, tag == null ? TAG : tag, sb.toString());
    }
}
