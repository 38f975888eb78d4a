package app.core.util;

/** Defaults of the connectivity ("am I online") test when the profile names none. */
public final class AmIOnDefaults {
    /** The text the default AmIOn URL returns when the device is online. */
    private static final String AMION_RESPONSE = "AMION-OK";

    private AmIOnDefaults() { }

    public static String getAmIOnResponse() {
        return AMION_RESPONSE;
    }
}
