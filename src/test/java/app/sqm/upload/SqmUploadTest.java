/*
 * Checks the SQM upload path against a local StubServer. A record written by SqmWriter becomes one
 * file in Queued/SQMConnection, UploadManager.startUpload posts it to /sqm/connection, and the
 * file is removed only when the server answers 200. A second test sends the client record through
 * RecordManager and reads what ReportingEndpoint.stored captured. setUp clears that static list so
 * entries from earlier tests are not counted.
 */
package app.sqm.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.connectivity.util.Branding;
import app.core.sqm.SqmWriter;
import app.sqm.RecordManager;

import com.pridevo.unifi.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stub.ReportingEndpoint;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SqmUploadTest {
    private Context context;
    private StubServer stub;
    private File queue;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Unlike the other server tests there is no bind retry here, so a busy port fails setUp at
        // once.
        stub = new StubServer().start(context.getResources().getInteger(R.integer.sdk_server_port));
        queue = Branding.getSubDirectory(context, "SQM", "Queued/SQMConnection");
        ReportingEndpoint.stored.clear();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * Writes one record, checks it is the only queued file, starts the upload, and polls up to 100
     * × 50 ms = 5 s for a new request before the fixed waits below.
     */
    private void queueAndUpload(String ssid) throws InterruptedException {
        SqmRecord record = new SqmRecord();
        record.setRecType("connection");
        record.setAttribute("ssid", ssid);
        SqmWriter.getInstance(context).writeSQMRecord(record);
        assertEquals(1, queue.listFiles().length);
        // Counting earlier requests lets the poll notice the new one even after a previous upload
        // in the same test hit the same path.
        int before = stub.requests("/sqm/connection").size();
        UploadManager.getInstance(context).startUpload();
        for (int i = 0; i < 100 && stub.requests("/sqm/connection").size() == before; i++)
            Thread.sleep(50);
        Thread.sleep(300); // the upload task deletes the file after the answer
        shadowOf(Looper.getMainLooper()).idle(); // the task then reports it has finished
    }

    @Test
    public void queuedRecordIsDeletedOn200AndKeptOn500() throws Exception {
        // The first upload gets a 500, so its file stays queued and nothing reaches the stored
        // list.
        stub.failNext("/sqm/connection", 500);
        queueAndUpload("Kept");
        assertEquals(1, queue.listFiles().length);
        assertTrue(ReportingEndpoint.stored.isEmpty());

        // The kept file is removed by hand so the next call's single-file assertion holds.
        queue.listFiles()[0].delete();
        queueAndUpload("Cafe");
        assertEquals(0, queue.listFiles().length);
        assertEquals(1, ReportingEndpoint.stored.size());
        assertTrue(ReportingEndpoint.stored.get(0)[1].contains("<ssid>Cafe</ssid>"));
        // The stored body holds only Cafe, so the earlier rejected record was not sent along with
        // it.
        assertFalse(ReportingEndpoint.stored.get(0)[1].contains("Kept"));
    }

    @Test
    public void clientRecordIsPostedToTheSqmClientUrl() throws Exception {
        new RecordManager(context).sendClientRecord();
        for (int i = 0; i < 100 && ReportingEndpoint.stored.isEmpty(); i++)
            Thread.sleep(50);
        // Each stored entry is a pair of request path at index 0 and body at index 1.
        assertEquals("/sqm/client", ReportingEndpoint.stored.get(0)[0]);
        assertTrue(ReportingEndpoint.stored.get(0)[1].contains("recType=\"client\""));
    }
}
