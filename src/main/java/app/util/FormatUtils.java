package app.util;

import java.util.Locale;

/** Formats values the way the profile's directory writes them. */
public final class FormatUtils {

    private FormatUtils() { }

    /**
     * An auth method as the directory names it (e.g. " gis " gives "GIS", "eap-peap" gives
     * "EAP-PEAP"): trimmed and upper case. Null stays null.
     */
    public static String convertToOMFormat(String authMethod) {
        return authMethod == null ? null : authMethod.trim().toUpperCase(Locale.US);
    }
}
