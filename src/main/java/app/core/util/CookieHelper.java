package app.core.util;

import java.util.concurrent.atomic.AtomicReference;

/** Keeps the last cookie a server set (a Set-Cookie value), for the requests that follow. */
public final class CookieHelper {
    private static final AtomicReference<String> cookie = new AtomicReference<String>();

    private CookieHelper() {
    }

    /** A null value (no Set-Cookie header) keeps the cookie stored before. */
    public static void setCookieString(String setCookie) {
        if (setCookie != null)
            cookie.set(setCookie);
    }

    /** The kept Set-Cookie value, for a request that sends it back; null before a server set one. */
    public static String getCookieString() {
        return cookie.get();
    }
}
