/*
 * Sends hotspot log messages to Logger2 at info level, under the caller's tag.
 */
package com.ixvirio.hotspot.core;

import app.util.Logger2;

/** Hotspot session helpers. */
public final class Hotspot
{
    private Hotspot()
    {
    }

    public static void hotspotLog(String tag, String message)
    {
        Logger2.i(tag, message);
    }
}
