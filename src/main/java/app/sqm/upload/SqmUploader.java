/*
 * Uploads queued SQM connection record files from a branded subdirectory in a background
 * AsyncTask. startUpload starts a task unless one is already running. The task lists the files,
 * sorts them oldest first and posts each file's text to the configured SQM URL, waiting for the
 * response. The response handler deletes the file only on HTTP 200, using lastFile, which the task
 * sets just before each send. cancelUpload requests cancellation, which the loop checks between
 * files.
 */
package app.sqm.upload;

import android.content.Context;
import android.os.AsyncTask;

import com.app.apache.ApacheHttpClient;
import app.core.http.HttpCallback;
import net.jalvovia.HttpResponse2;
import app.connectivity.profile.ConfigManager;
import app.connectivity.util.Branding;
import app.util.Logger2;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Comparator;

class SqmUploader {
    private static final String TAG = "SMC.SQMUploader";

    // Instance object
    private Context context;

    /**
     * Shared between the upload loop and SqmHttpCallback: set before each send and read by
     * handleUploadResult, so the file deleted is the one just uploaded.
     */
    private File lastFile = null;
    /**
     * Kept so startUpload can avoid a second concurrent task and cancelUpload can stop the current
     * one.
     */
    private UploadTask uploadTask = null;

    private class UploadTask extends AsyncTask<String, Void, Void> {
        private Context context;

        UploadTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(String... args) {
            // Expects exactly the action and subdirectory passed by startUpload; any other
            // argument count does nothing.
            if (args.length == 2) {
                String action = args[0];
                String subdir = args[1];

                try {
                    File dir = Branding.getSubDirectory(context, action, subdir);
                    if (dir != null && dir.exists()) {
                        File[] files = dir.listFiles();

                        if (files != null && files.length > 0) {
                            // Oldest files are sent first, so records go out in the order they
                            // were queued.
                            sortByModified(files);
                            lastFile = null;

                            // Attempts to upload each record
                            for (File file : files) {
                                // Cancellation is checked only between files, so a send already in
                                // progress runs to completion.
                                if (isCancelled()) {
                                    Logger2.i(TAG, "Stopping SQM connection record upload");
                                    break;
                                }

                                // Subdirectories are skipped and keep their contents.
                                if (!file.isDirectory()) {
                                    lastFile = file;
                                    uploadFile(file);
                                }
                            }

                            if (!isCancelled()) {
                                Logger2.i(TAG, "SQM connection record upload complete");
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any exception ends the whole pass; the remaining files stay queued for the
                    // next startUpload.
                    Logger2.e(TAG, ex.getMessage());
                }
            }

            return null;
        }
    }

    private class SqmHttpCallback implements HttpCallback {
        ApacheHttpClient client = null;

        public SqmHttpCallback(String clientName) {
            this.client = new ApacheHttpClient(this, clientName);
        }

        public ApacheHttpClient getHttpClient() {
            return client;
        }

        public void sendHttpRequest(String sqmUrl, int requestType, String sqmRecord, boolean waitForResponse) {
            client.sendHttpRequest(sqmUrl, requestType, sqmRecord, waitForResponse, 20);
            // The status is read right after the call only when waiting for the response; without
            // waiting, nothing handles the result and the file is not deleted.
            if (waitForResponse) handleUploadResult();
        }

        public void setPrintStackTrace(boolean enabled) {
            client.printStackTrace(enabled);
        }

        @Override
        public void httpInterfaceCallback(HttpResponse2 httpResponseData) {}

        void handleUploadResult() {
            // Only HTTP 200 removes the file; any other status leaves it queued, so it is sent
            // again on the next pass.
            if (client.getStatusCode() == HttpURLConnection.HTTP_OK) {
                try {
                    if (lastFile != null && !lastFile.delete()) {
                        Logger2.e(TAG, String.format("Unable to delete %s", lastFile.getName()));
                    }
                } catch (SecurityException ex) {
                    Logger2.e(TAG, String.format("SecurityException %s", ex.getMessage()));
                }
            } else {
                Logger2.e(TAG, String.format("Failed to upload SQM connection record: HTTP status=%d", client.getStatusCode()));
                if (client.getResponseData() != null) {
                    Logger2.e(TAG, client.getResponseData());
                }
            }
        }
    }

    // Control methods

    SqmUploader(Context context) {
        this.context = context;
    }

    void startUpload() {
        // A new task is started when there is none or the previous one is not RUNNING, i.e. still
        // PENDING or already FINISHED.
        if (uploadTask == null || uploadTask.getStatus() != AsyncTask.Status.RUNNING) {
            Logger2.i(TAG, "Starting SQM connection record upload");

            uploadTask = new UploadTask(this.context);
            uploadTask.execute("SQM", "Queued/SQMConnection");
        }
    }

    private boolean uploadFile(File file) {
        try {
            // Checked because a file can be gone between listing and upload; a SecurityException
            // is treated like a missing file.
            if (!file.exists()) {
                return false;
            }
        } catch (SecurityException ex) {
            Logger2.e(TAG, ex.getMessage());
            return false;
        }

        // The length is used only as a capacity hint, with 100 spare characters, so the builder
        // rarely has to grow while reading.
        int bytes = (int) file.length();
        StringBuilder strBuf = new StringBuilder(bytes + 100);

        try {
            FileReader reader = new FileReader(file);
            int chars;

            char[] buf = new char[1024];
            // read returns -1 at end of file, which ends the loop; the 1024-char buffer copies the
            // file in chunks.
            while ((chars = reader.read(buf)) > 0) {
                strBuf.append(buf, 0, chars);
            }
            closeReader(reader);

            String sqmUrl = ConfigManager.getInstance(context).getSqmConnectionUrl();
            // A new callback and HTTP client are created per file, so no status or response data
            // carries over from a previous upload.
            SqmHttpCallback callback = new SqmHttpCallback("ExampleSQM");

            // Sets the upload content type and disables the stack trace on the SQM client
            callback.getHttpClient().setContentType("text/xml");
            callback.setPrintStackTrace(false);

            // Upload the SQM record
            callback.sendHttpRequest(sqmUrl, 1, strBuf.toString(), true);

            // Returns false on every path, and doInBackground ignores the result; success is
            // visible only through the file being deleted.
            return false;
        } catch (Exception e) {
            Logger2.e(TAG, String.format("sendSQMRecords: buffer creation failed %s", e.getMessage()));
        }

        return false;
    }

    private void closeReader(FileReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ex) {
                Logger2.e(TAG, "IOException: ", ex.getMessage());
            }
        }
    }

    private void sortByModified(File[] files) {
        try {
            Arrays.sort(files, new Comparator<File>() {

                @Override
                public int compare(File lhs, File rhs) {
                    // Ascending by last-modified time; files with equal times compare as 0, so
                    // their relative order is not changed by the sort.
                    if (lhs.lastModified() > rhs.lastModified()) {
                        return 1;
                    } else if (lhs.lastModified() < rhs.lastModified()) {
                        return -1;
                    }

                    return 0;
                }
            });
        } catch (Exception ex) {
            // If sorting fails, the files are uploaded in whatever order listFiles returned.
            Logger2.e(TAG, ex.getMessage());
        }
    }

    void cancelUpload() {
        if (uploadTask != null && uploadTask.getStatus() == AsyncTask.Status.RUNNING) {
            // cancel(true) also interrupts the background thread; the upload loop stops at its
            // next isCancelled check.
            uploadTask.cancel(true);
        }
    }
}
