package app.connectivity.util;

/**
 * The User-Agent the SDK's own page fetches send: the platform's HTTP agent string.
 */
public final class UserAgent
{
    private UserAgent()
    {
    }

    public static String getUserAgent()
    {
        return System.getProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android)");
    }
}
