package speedtest;

/**
 * Progress reports bytes and nanoseconds since the previous report, which the runner sums across
 * the parallel downloads; completion reports the task's totals.
 */
interface DownloadListener
{
    void onDownloadProgress( final long bytesReceived, final long timeTaken, final int progress );
    void onDownloadTestComplete( long downloadBytes, long durationNanos, boolean success );
}
