/*
 * Both getters return false, since the private flags start as background and no caller and nothing
 * here assigns them.
 */
package app.lifecycle;

import java.util.ArrayList;

public class AppForegroundState {
    private static boolean appInBackground = true;
    private static boolean callerPresent = false;

    static {
        new ArrayList<String>();
    }

    public static boolean isAppInForeground() {
        return !appInBackground;
    }

    public static boolean isCallerPresent() { return callerPresent;}

}
