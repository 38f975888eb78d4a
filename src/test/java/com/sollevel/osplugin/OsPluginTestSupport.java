package com.sollevel.osplugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.permission.PermissionChecker;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Test support: the OS plug-in keeps process-wide singletons and caches (one process, one
 * Application), while Robolectric gives each test a new Application. Tests clear them first.
 */
public final class OsPluginTestSupport {
    private OsPluginTestSupport() {
    }

    public static void resetStatics() throws Exception {
        for (String name : new String[] {"instance", "wifiManager", "connectivityManager", "locationManager"})
            setStatic(OsPluginInitializer.class, name, null);
        ((Map<?, ?>) getStatic(IntentHelper.class, "stickyIntents")).clear();
        setStatic(PermissionChecker.class, "instance", null);
        setStatic(com.sollevel.osplugin.location.LocationClient.class, "instance", null);
    }

    /** Runs every looper (receiver thread, bus thread, main) until all are idle. */
    public static void idleAll() {
        for (int round = 0; round < 4; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers())
                shadowOf(looper).idle();
        }
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static Object getStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
