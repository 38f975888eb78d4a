/*
 * Holds one package-private static hook, prepare, which takes an Android Context and a
 * ConnectionManager.
 */
package app.network;

import android.content.Context;
import app.autoconnect.ConnectionManager;

public class ConnectionHelper {

    // Intentionally a no-op.
    static void prepare(Context context, ConnectionManager manager) {}

}
