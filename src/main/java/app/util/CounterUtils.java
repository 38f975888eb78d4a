package app.util;

/**
 * Encodes the dialer counter for session ids and NAIs: base 36 (0-9, A-Z), left-padded with '0'
 * to the given width; only the lowest digits are kept when it does not fit.
 */
public final class CounterUtils
{
    private CounterUtils()
    {
    }

    public static String getEncodedCounter(long counter, int width)
    {
        String digits = Long.toString(Math.abs(counter), 36).toUpperCase(java.util.Locale.US);
        if (digits.length() > width)
            return digits.substring(digits.length() - width);
        StringBuilder sb = new StringBuilder();
        for (int i = digits.length(); i < width; i++)
            sb.append('0');
        return sb.append(digits).toString();
    }
}
