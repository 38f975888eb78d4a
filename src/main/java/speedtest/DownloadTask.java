package speedtest;

import app.util.Logger2;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Downloads one test resource and throws the bytes away. Progress goes to the listener from the
 * transfer thread as bytes and nanoseconds since the previous report. The transfer stops at the
 * timeout; what was received until then still counts. A cancelled download publishes no more
 * progress and ends as failed.
 */
class DownloadTask extends NetworkTask<URL, Integer, TaskCallback>
{
    private static final String TAG = "OM.SMCSpeedTest";
    private static final long REPORT_NANOS = TimeUnit.MILLISECONDS.toNanos( 100 );

    private final DownloadListener listener;
    private final long timeoutNanos;
    private volatile HttpURLConnection connection;

    DownloadTask( DownloadListener listener, long timeoutSeconds )
    {
        this.listener = listener;
        this.timeoutNanos = TimeUnit.SECONDS.toNanos( timeoutSeconds );
    }

    @Override
    protected TaskCallback doInBackground( URL... urls )
    {
        long start = System.nanoTime();
        long total = 0;
        boolean success = false;
        HttpURLConnection conn = null;
        InputStream in = null;
        try
        {
            conn = (HttpURLConnection) urls[0].openConnection();
            connection = conn;
            int timeoutMillis = (int) Math.max( 1, TimeUnit.NANOSECONDS.toMillis( timeoutNanos ) );
            conn.setConnectTimeout( timeoutMillis );
            conn.setReadTimeout( timeoutMillis );
            conn.setUseCaches( false );
            if ( conn.getResponseCode() == HttpURLConnection.HTTP_OK )
            {
                long length = conn.getContentLengthLong();
                in = conn.getInputStream();
                byte[] buffer = new byte[16 * 1024];
                long reportedBytes = 0, reportedAt = start;
                for ( int n; !isCancelled() && ( n = in.read( buffer ) ) > 0; )
                {
                    total += n;
                    long now = System.nanoTime();
                    if ( now - reportedAt >= REPORT_NANOS )
                    {
                        listener.onDownloadProgress( total - reportedBytes, now - reportedAt, progress( total, length, now - start ) );
                        reportedBytes = total;
                        reportedAt = now;
                    }
                    if ( now - start >= timeoutNanos )
                        break;
                }
                in.close();
                long now = System.nanoTime();
                if ( !isCancelled() )
                    listener.onDownloadProgress( total - reportedBytes, now - reportedAt, progress( total, length, now - start ) );
                success = total > 0;
            }
        }
        catch ( Exception e )
        {
            Logger2.e( TAG, "download failed: ", e.getMessage() );
        }
        finally
        {
            if ( in != null )
            {
                try
                {
                    in.close();
                }
                catch ( IOException ignored )
                {
                }
            }
            if ( conn != null )
                conn.disconnect();
        }
        final long bytes = total;
        final long duration = System.nanoTime() - start;
        final boolean succeeded = success;
        return new TaskCallback()
        {
            @Override
            public void report()
            {
                listener.onDownloadTestComplete( bytes, duration, succeeded );
            }
        };
    }

    /**
     * A cancelled download still reports its end, as failed, so the runner's pending count drops;
     * also when it was cancelled before it ran (no result).
     */
    @Override
    protected void onCancelled( TaskCallback result )
    {
        listener.onDownloadTestComplete( 0, 0, false );
    }

    /** Percent of the resource received, or of the timeout used when its length is unknown. */
    private int progress( long received, long length, long elapsedNanos )
    {
        if ( length > 0 )
            return (int) Math.min( 100, received * 100 / length );
        return (int) Math.min( 100, elapsedNanos * 100 / Math.max( 1, timeoutNanos ) );
    }

    @Override
    void doCleanUp()
    {
        HttpURLConnection conn = connection;
        if ( conn != null )
            conn.disconnect();
    }
}
