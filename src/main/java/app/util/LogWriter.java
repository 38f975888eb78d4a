package app.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes lines to the client's log file (once LogInitializer has opened it) and to logcat. The
 * parts of a line are joined without separators, as Logger2 joins them.
 */
public final class LogWriter {
    private static final String TAG = "OM.LogWriter";
    private static File logFile;

    private LogWriter() {
    }

    static synchronized void setLogFile(File file) {
        logFile = file;
    }

    public static synchronized void log(String tag, Object... parts) {
        Logger2.i(tag, parts);
        if (logFile == null)
            return;
        StringBuilder line = new StringBuilder(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()));
        line.append(' ').append(tag).append(": ");
        for (Object part : parts)
            line.append(part);
        try (FileOutputStream out = new FileOutputStream(logFile, true)) {
            out.write(line.append('\n').toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger2.e(TAG, "cannot write ", logFile, ": ", e.getMessage());
        }
    }
}
