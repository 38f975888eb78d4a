package app.core.sqm;

import android.content.Context;

import app.connectivity.util.Branding;
import app.sqm.upload.SqmRecord;
import app.util.Logger2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Queues SQM records as files for the uploader: a connection record goes to
 * SQM/Queued/SQMConnection, other types to SQM/Queued/SQM&lt;type&gt;; one file a record.
 */
public class SqmWriter
{
    private static final String TAG = "OM.SqmWriter";
    private static SqmWriter instance;
    private final Context context;
    private int sequence;

    public static synchronized SqmWriter getInstance(Context context)
    {
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new SqmWriter(context.getApplicationContext());
        return instance;
    }

    private SqmWriter(Context context)
    {
        this.context = context;
    }

    public void writeSQMRecord(SqmRecord record)
    {
        writeSQMRecord(record, null);
    }

    /** Writes the record with the reason it is submitted (if any) as its "reason" attribute. */
    public synchronized void writeSQMRecord(SqmRecord record, String reason)
    {
        if (reason != null)
            record.setAttribute("reason", reason);
        String type = record.getRecType();
        String folder = "connection".equals(type) ? "SQMConnection" : "SQM" + type;
        File dir = Branding.getSubDirectory(context, "SQM", "Queued/" + folder);
        File file = new File(dir, String.format("%d-%d.xml", System.currentTimeMillis(), sequence++));
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(record.getFormattedRecord(context).getBytes(StandardCharsets.UTF_8));
            Logger2.i(TAG, "queued SQM record ", file.getName());
        }
        catch (IOException e)
        {
            Logger2.e(TAG, "cannot write SQM record: ", e.getMessage());
        }
    }
}
