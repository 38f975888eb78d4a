/*
 * Fetches a resource over HTTP into an app-private folder, then can unpack it there.
 * downloadToInternalMemory saves the body under the last segment of the URL path and records that
 * file as lastFile. deCompressResource works only on lastFile, so it must follow a successful
 * download. Both methods report failure as false and log it rather than throwing. responseCode and
 * lastFile are shared state between calls, so one instance is not meant for concurrent downloads.
 */
package app.core.connectivity;

import android.content.Context;

import app.util.Logger2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads resources into one private folder of the app (Context.getDir(dirName)) and unpacks
 * the last one downloaded when it is a zip file.
 */
public class ResourceDownloader {
    private static final String TAG = "OM.ResourceDownloader";
    /**
     * Applied to both the connect and the read timeout, so one stalled phase can take up to 60 s.
     */
    private static final int TIMEOUT_MS = 60000;
    private final File dir;
    /**
     * Set only after a successful download, so a failed download leaves the previous file in place
     * for deCompressResource.
     */
    private File lastFile;
    private int responseCode = -1;

    public ResourceDownloader(Context context, String dirName) {
        // Context.getDir creates the folder when it does not yet exist.
        dir = context.getDir(dirName, Context.MODE_PRIVATE);
    }

    /** Saves the resource under the last segment of its path; false on any failure or non-200. */
    public boolean downloadToInternalMemory(String url) {
        HttpURLConnection conn = null;
        // Reset first so that a failure before any answer reports -1, not the code of an earlier
        // download.
        responseCode = -1;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Logger2.e(TAG, "download of ", url, " answered ", responseCode);
                return false;
            }
            // For example, the URL path /files/pack.zip gives "pack.zip". A URL with an empty path
            // gives an empty name, which is saved as "resource". An existing file with the same
            // name is overwritten.
            String name = new File(new URL(url).getPath()).getName();
            File target = new File(dir, name.length() == 0 ? "resource" : name);
            copy(conn.getInputStream(), new FileOutputStream(target));
            lastFile = target;
            return true;
        } catch (IOException e) {
            Logger2.e(TAG, "download of ", url, " failed: ", e.getMessage());
            return false;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /** HTTP status of the last download; -1 when no answer came. */
    public int getResponseCode() {
        return responseCode;
    }

    /** Unpacks the last downloaded file into the folder and removes the zip file. */
    public boolean deCompressResource() {
        if (lastFile == null)
            return false;
        try {
            ZipInputStream zip = new ZipInputStream(new java.io.FileInputStream(lastFile));
            try {
                // The trailing separator makes the prefix test exact, so a sibling such as
                // "<dir>2" does not count as inside the folder.
                String root = dir.getCanonicalPath() + File.separator;
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                    File out = new File(dir, entry.getName());
                    // Any entry that resolves outside the folder aborts the whole unpack. Entries
                    // written before it stay on disk, and the zip file is kept.
                    if (!out.getCanonicalPath().startsWith(root))
                        throw new IOException("zip entry outside the folder: " + entry.getName());
                    if (entry.isDirectory()) {
                        out.mkdirs();
                    } else {
                        out.getParentFile().mkdirs();
                        OutputStream os = new FileOutputStream(out);
                        try {
                            byte[] buf = new byte[8192];
                            for (int n; (n = zip.read(buf)) > 0;)
                                os.write(buf, 0, n);
                        } finally {
                            os.close();
                        }
                    }
                }
            } finally {
                zip.close();
            }
            // Returns false when unpacking worked but the zip file could not be deleted.
            return lastFile.delete();
        } catch (IOException e) {
            Logger2.e(TAG, "unzip of ", lastFile, " failed: ", e.getMessage());
            return false;
        }
    }

    /**
     * Closes both streams even when a read or write fails, so callers hand over ownership of both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;)
                out.write(buf, 0, n);
        } finally {
            in.close();
            out.close();
        }
    }
}
