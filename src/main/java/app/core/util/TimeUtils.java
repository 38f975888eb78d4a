package app.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Time stamps for accumulators and records. */
public final class TimeUtils {
    private TimeUtils() { }

    /** The local time now, e.g. "2020-05-01 13:45:12.123". */
    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    /** The time now in GMT, in the given SimpleDateFormat pattern. */
    public static String getGMTTimeStamp(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }
}
