package app.util;

import android.content.Context;
import android.os.Build;

import app.connectivity.util.Branding;

import java.io.File;

/**
 * Opens the client's log file, files/jsonlog/client.log (beside the JSON logs, so extracting the
 * logs takes it along), for LogWriter, and starts it with the client's versions.
 */
public final class LogInitializer {
    private LogInitializer() {
    }

    public static void init(Context context) {
        File dir = new File(context.getFilesDir(), "jsonlog");
        dir.mkdirs();
        LogWriter.setLogFile(new File(dir, "client.log"));
        LogWriter.log("OM.LogInitializer", "log started: SDK ", Branding.getSDKVersion(), ", Android ",
                Build.VERSION.RELEASE, ", ", Build.MANUFACTURER, " ", Build.MODEL);
    }
}
