/*
 * Sends up to uploadSize bytes of random data in a single chunked POST and measures how long that
 * took. doInBackground writes one random 16 KiB buffer repeatedly. After each write it reports the
 * cumulative bytes, elapsed nanoseconds and percent to onUploadProgress, and it stops at the size,
 * on cancellation or at the timeout. Success then depends on a 200 response. The totals are
 * captured in a TaskCallback that reports onUploadTestComplete on the main thread. The volatile
 * connection lets doCleanUp disconnect from another thread to end a blocked write.
 */
package speedtest;

import android.content.Context;

import app.util.Logger2;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Posts uploadSize random bytes to the upload server. Progress goes to the listener from the
 * transfer thread as the bytes and nanoseconds so far; the upload stops at the timeout and then
 * counts what was sent.
 */
class UploadTask extends NetworkTask<URL, Integer, TaskCallback>
{
    private static final String TAG = "OM.SMCSpeedTest";
    private static final int CHUNK = 16 * 1024;

    private final int uploadSize;
    private final long timeoutNanos;
    private final UploadProgressListener listener;
    private volatile HttpURLConnection connection;

    UploadTask( Context context, int uploadSize, int timeoutSeconds, UploadProgressListener listener )
    {
        this.uploadSize = uploadSize;
        // For example, 10 s becomes 10,000,000,000 ns; the transfer loop compares elapsed nanoTime
        // against this.
        this.timeoutNanos = TimeUnit.SECONDS.toNanos( timeoutSeconds );
        this.listener = listener;
    }

    /** Starts the upload to the server; null when it cannot be started. */
    NetworkTask<URL, Integer, TaskCallback> testStart( URL uploadServer )
    {
        return executeOnExecutor( uploadServer );
    }

    @Override
    protected TaskCallback doInBackground( URL... urls )
    {
        long start = System.nanoTime();
        long sent = 0;
        boolean success = false;
        try
        {
            HttpURLConnection conn = (HttpURLConnection) urls[0].openConnection();
            connection = conn;
            // At least 1 ms, because a timeout of 0 s would become 0, which HttpURLConnection
            // treats as no timeout.
            int timeoutMillis = (int) Math.max( 1, TimeUnit.NANOSECONDS.toMillis( timeoutNanos ) );
            conn.setConnectTimeout( timeoutMillis );
            conn.setReadTimeout( timeoutMillis );
            conn.setDoOutput( true );
            conn.setRequestMethod( "POST" );
            conn.setRequestProperty( "Content-Type", "application/octet-stream" );
            // Chunked streaming needs no Content-Length up front, which matters because the upload
            // may stop early at the timeout.
            conn.setChunkedStreamingMode( CHUNK );

            byte[] chunk = new byte[CHUNK];
            // Filled once; every write resends the same random bytes.
            new Random().nextBytes( chunk );
            OutputStream out = conn.getOutputStream();
            // The timeout is checked before each write, so the last write may finish after it.
            // With uploadSize 0 the loop never runs, and the percent division below never runs
            // either.
            while ( sent < uploadSize && !isCancelled() && System.nanoTime() - start < timeoutNanos )
            {
                // The last chunk is trimmed: 40,000 bytes go as 16,384, 16,384 and 7,232.
                int n = (int) Math.min( CHUNK, uploadSize - sent );
                out.write( chunk, 0, n );
                sent += n;
                // Computed in long arithmetic, so sent*100 cannot overflow an int.
                listener.onUploadProgress( sent, System.nanoTime() - start, (int) ( sent * 100 / uploadSize ) );
            }
            out.close();
            // getResponseCode sends the final chunk and waits for the server's answer. Success
            // needs a 200 and at least one byte sent.
            success = conn.getResponseCode() == HttpURLConnection.HTTP_OK && sent > 0;
            conn.disconnect();
        }
        catch ( Exception e )
        {
            Logger2.e( TAG, "upload failed: ", e.getMessage() );
        }
        finally
        {
            // Disconnects on every path, including exceptions thrown before the response was read.
            doCleanUp();
        }
        final long bytes = sent;
        // Includes the wait for the server's response, not only the writing.
        final long duration = System.nanoTime() - start;
        final boolean succeeded = success;
        return new TaskCallback()
        {
            @Override
            public void report()
            {
                listener.onUploadTestComplete( bytes, duration, succeeded );
            }
        };
    }

    @Override
    void doCleanUp()
    {
        HttpURLConnection conn = connection;
        if ( conn != null )
            conn.disconnect();
    }
}
