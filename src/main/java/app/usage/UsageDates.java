package app.usage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date keys of the usage records: a day is "yyyy-MM-dd", an hour "yyyy-MM-dd HH" (local time),
 * so keys sort and compare as strings.
 */
public class UsageDates
{
    static final String DAY_FORMAT = "yyyy-MM-dd";

    public static String getCurrentDateString()
    {
        return format(Calendar.getInstance(), DAY_FORMAT);
    }

    public static String getCurrentDateHourString()
    {
        return format(Calendar.getInstance(), "yyyy-MM-dd HH");
    }

    /**
     * The first day of the current billing period: the latest date on or before today whose day of
     * the month is startDate (the month's last day when the month is shorter).
     */
    public static String getStartBillingDateString(int startDate)
    {
        Calendar c = Calendar.getInstance();
        int day = Math.max(1, startDate);
        if (c.get(Calendar.DAY_OF_MONTH) < Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH)))
        {
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.add(Calendar.MONTH, -1);
        }
        c.set(Calendar.DAY_OF_MONTH, Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        return format(c, DAY_FORMAT);
    }

    /** The day key of the date the given number of days before today. */
    public static String getDateStringDaysAgo(int days)
    {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return format(c, DAY_FORMAT);
    }

    private static String format(Calendar c, String pattern)
    {
        return new SimpleDateFormat(pattern, Locale.US).format(c.getTime());
    }
}
