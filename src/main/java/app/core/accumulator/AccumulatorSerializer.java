/*
 * Keeps one shared serializer that appends each accumulator's XML form plus a newline to
 * accumulators.xml in the app's files directory, so the file grows by one line per call. Writes
 * are synchronized on that instance, and a failed write is logged and dropped.
 */
package app.core.accumulator;

import android.content.Context;

import app.util.Logger2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Appends finished accumulators, one XML line each, to a file in the app's files directory. */
public class AccumulatorSerializer {
    private static final String TAG = "OM.AccumulatorSerializer";
    static final String FILE_NAME = "accumulators.xml";
    private static AccumulatorSerializer instance;

    public static synchronized AccumulatorSerializer getInstance() {
        if (instance == null) instance = new AccumulatorSerializer();
        return instance;
    }

    public synchronized void serializeAccumulator(Context context, Accumulator accumulator) {
        if (context == null || accumulator == null) return;
        File file = new File(context.getFilesDir(), FILE_NAME);
        // Append mode keeps earlier lines, and the file is created when it is absent.
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write((accumulator.toString() + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger2.e(TAG, "could not write accumulator: ", e.getMessage());
        }
    }
}
