/*
 * Runs a network speed test as a chain of background tasks: parallel latency probes against the
 * configured download servers, then a batch of parallel downloads from the server whose probe
 * first succeeded, then one upload, and finally a quality rating. TestListener receives every task
 * callback, updates one shared SpeedTestStats object and reports it with a state string.
 * LatencyOnlyTest and FullSpeedTest wrap it: both forward updates to the caller, and FullSpeedTest
 * starts each phase when the previous one reports completion. The final success or failure is
 * broadcast on the event bus with the network and start time captured when the test began.
 * Progress callbacks are reposted to the main thread, while completion callbacks run on whatever
 * thread the tasks deliver them.
 */
package speedtest;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import app.connect.ConnectionManager;
import app.connect.ConnectionState;
import app.connectivity.profile.ConfigManager;
import app.connectivity.profile.ConnectionProfilerParser;
import app.connectivity.profile.SpeedTestLimits;
import app.network.Profile;
import app.connectivity.util.Conversions;
import app.util.Logger2;
import app.util.StringUtils;
import app.connectivity.bus.EventBus;

import com.sollevel.events.OMSpeedTestCompleteEvent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class SpeedTestRunner
{
    private Context context;
    /**
     * Download resource of the current test, kept so extra downloads started after a success fetch
     * the same URL.
     */
    private URL downloadUrl;
    /**
     * Network captured when a test starts and reported with the final result.
     */
    private ConnectionState activeNetwork;
    /**
     * Set by startTest and reported as the start of the timed window in the broadcast.
     */
    private long startTimeMillis;

    private static String logTag = "OM.SMCSpeedTest";
    private ConnectionManager connectivityManager = null;

    /**
     * Bound to the main looper so progress updates reach listeners on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Every latency, download and upload task started, so cancel can reach them; entries are never
     * removed.
     */
    private ArrayList<NetworkTask<URL, Integer, TaskCallback>> runningTasks = new ArrayList<NetworkTask<URL, Integer, TaskCallback>>();

    /**
     * Upload task most recently started by testUpload.
     */
    NetworkTask<URL, Integer, TaskCallback> currentTask;
    /**
     * Downloads started but not yet reported back; when it returns to zero the download phase is
     * evaluated.
     */
    private int pendingDownloads = 0;
    /**
     * Time budget for the download phase, set by testDownload and checked before starting more
     * downloads.
     */
    private long downloadTimeoutSeconds = 0;
    /**
     * When true, full-test limits are used whatever the mode, and an upload failure fails the
     * whole test.
     */
    private boolean forceFullTest = false;

    public interface SpeedTestListener
    {
        void onNotify( SpeedTestStats stats );
    }

    public interface LatencyResultListener
    {
        void onNotify( LatencyTestEvent latencyResult );
    }

    public SpeedTestRunner( Context context, boolean forceFullTest )
    {
        this.context = context;
        this.forceFullTest = forceFullTest;
        connectivityManager = ConnectionManager.getInstance(context);
        runningTasks.clear();
    }

    /**
     * Cancels only tasks whose status is RUNNING and asks each to clean up; pending or finished
     * tasks are left alone, and the list is not emptied, so a later call walks them again.
     */
    public void cancel()
    {
        for(NetworkTask<URL, Integer, TaskCallback> task : runningTasks)
        {
            if(task != null && task.getStatus().equals(AsyncTask.Status.RUNNING))
            {
                task.cancel(true);
                task.doCleanUp();
            }
        }
    }

    /**
     * Uses the download server list as probe targets; each result goes to the listener, and the
     * final one is also broadcast.
     */
    public void startLatencyTest(LatencyResultListener listener)
    {
        final Profile.SpeedTestMode testMode = Profile.SpeedTestMode.LATENCY_ONLY;
        activeNetwork = connectivityManager.getActiveNetwork();
        new LatencyOnlyTest(listener).startTest();
    }

    /**
     * Runs latency, download and upload in sequence; testMode selects mini or full limits unless
     * forceFullTest is set.
     */
    public void startTest( SpeedTestListener listener, Profile.SpeedTestMode testMode )
    {
        activeNetwork = connectivityManager.getActiveNetwork();
        new FullSpeedTest(listener, testMode).startTest();
    }

    /**
     * Both test classes pass status 1 for a completed test and 0 for a failed one; the end time is
     * taken at the moment of broadcast.
     */
    private void broadcastResult(SpeedTestStats event, Profile.SpeedTestMode testMode, int status)
    {
        EventBus.getInstance().broadcast(new OMSpeedTestCompleteEvent(event, forceFullTest, testMode, activeNetwork, startTimeMillis, System.currentTimeMillis(), status));
    }

    /**
     * Funnels callbacks from all latency, download and upload tasks into one SpeedTestStats object
     * and reports each change through the wrapped SpeedTestListener. The same object is passed
     * every time, so a listener that keeps it sees later changes.
     */
    private class TestListener implements LatencyListener, DownloadListener, UploadProgressListener
    {
        /**
         * Set by the first successful probe; after that, further latency results and progress
         * updates are ignored.
         */
        private boolean latencyComplete;
        private SpeedTestStats stats;
        /**
         * Counts successes across the whole download phase; each multiple of 8 marks a flush of
         * pendingTimeNanos.
         */
        private int successfulDownloads ;
        private int finishedTasks ;
        private int failedTasks ;
        private long downloadStartNanos ;
        private SpeedTestListener listener;
        /**
         * Sum of the durations of successful downloads since the last flush.
         */
        private long pendingTimeNanos ;
        /**
         * Probes actually launched; compared with latencyFailures to detect that every probe
         * failed.
         */
        private int latencyProbes ;
        private int latencyFailures ;

        TestListener(SpeedTestListener listener)
        {
            this.stats = new SpeedTestStats( "com.iPass.OpenMobile.START_CONNECTION_TEST_STARTED" );
            this.listener = listener;
            this.pendingTimeNanos = 0;
            this.downloadStartNanos = 0;
            this.finishedTasks = 0;
            this.successfulDownloads = 0;
            this.failedTasks = 0;
        }

        @Override
        public void onLatencyTestComplete( URL target, String output, boolean success )
        {
            // Probes run in parallel, and only the first successful one is used. The test fails
            // only once every probe has failed.
            if ( !latencyComplete )
            {
                if ( success )
                {
                    latencyComplete = true;
                    stats.state = "com.iPass.OpenMobile.LATENCY_TEST_COMPLETED";
                    stats.latencyServer = target;
                    parseLatencyOutput( output );

                    // A successful probe still fails the test when parsing leaves no positive
                    // minimum RTT, for example when the output was empty and parsing returned
                    // early.
                    if( stats.rttMin > 0)
                        this.listener.onNotify( stats );
                    else
                    {
                        Logger2.e( logTag, "Latency test failed" );
                        stats.state = "com.iPass.OpenMobile.CONNECTION_TEST_FAILED";
                        this.listener.onNotify( stats );
                    }
                }
                else
                {
                    Logger2.e( logTag, "Latency test failed" );
                    latencyFailures ++;
                    // latencyProbes already excludes probes that could not be created, so with
                    // three probes the third failure ends the test.
                    if ( latencyFailures >= latencyProbes )
                    {
                        stats.state = "com.iPass.OpenMobile.CONNECTION_TEST_FAILED";
                        this.listener.onNotify( stats );
                    }
                }
            }
        }

        @Override
        public void onLatencyProgress( final float progress )
        {
            // The latencyComplete check runs on the main thread when the post executes, so an
            // update that arrives after the first success is dropped.
            mainHandler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    if ( !latencyComplete )
                    {
                        stats.state = "com.iPass.OpenMobile.LATENCY_UPDATE";
                        stats.latencyProgress = progress;
                        TestListener.this.listener.onNotify( stats );
                    }
                }
            } );
        }

        @Override
        public synchronized void onDownloadProgress( final long bytesReceived, final long timeTaken, final int progress )
        {
            mainHandler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    // Increments from all parallel downloads are summed into the shared stats.
                    stats.downloadProgressBytes += bytesReceived;
                    stats.downloadProgressNanos += timeTaken;

                    Logger2.d( logTag, "Download bytes ", Long.toString( stats.downloadProgressBytes ), " timeTaken ", Long.toString( stats.downloadProgressNanos ), " progress ", Integer.toString( progress ) );

                    long downloadTimeMillis = stats.downloadProgressNanos / 8;
                    if ( stats.downloadProgressBytes > 0 && stats.downloadProgressNanos > 0)
                    {
                        stats.downloadRate = RateCalculator.calculate( stats.downloadProgressBytes, downloadTimeMillis );
                    }
                    stats.state = "com.iPass.OpenMobile.DOWNLOAD_STATISTICS";

                    // Progress only rises, so a slower download cannot move the reported value
                    // back.
                    if( progress > stats.downloadProgress )
                        stats.downloadProgress = progress;
                    TestListener.this.listener.onNotify( stats );
                }
            } );
        }

        @Override
        public void onDownloadTestComplete( long downloadBytes, long durationNanos, boolean success )
        {
            // Runs once per finished download task, successful or not, keeping pendingDownloads
            // and finishedTasks in step with the tasks started.
            pendingDownloads --;
            finishedTasks ++;
            if ( success )
            {
                successfulDownloads ++;
                stats.downloadDataBytes += downloadBytes;
                pendingTimeNanos += durationNanos;

                // every 8 parallel downloads count as one batch of elapsed time
                if( successfulDownloads % 8 == 0 )
                {
                    // With 8 downloads of 2 s each, pendingTimeNanos holds 16 s and 2 s is added,
                    // so downloadTimeNanos grows by the batch's average time rather than its sum.
                    stats.downloadTimeNanos += ( pendingTimeNanos / 8 );

                    stats.averageDownloadRateBytes = RateCalculator.calculate(stats.downloadDataBytes, stats.downloadTimeNanos);
                    pendingTimeNanos = 0;
                }

                // Each success may start one more download while fewer than 12 tasks have
                // finished, elapsed time is inside the budget, and twice this download's duration
                // fits the budget; with a 10 s budget, a download that took 6 s gives 12 s and
                // stops the refill.
                if( ( finishedTasks < 12 )
                    && TimeUnit.NANOSECONDS.toSeconds( System.nanoTime() - downloadStartNanos ) < downloadTimeoutSeconds
                    && downloadTimeoutSeconds - TimeUnit.NANOSECONDS.toSeconds( 2 * durationNanos ) >= 0)
                {
                    pendingDownloads ++;
                    DownloadTask task = (DownloadTask) new DownloadTask( this, downloadTimeoutSeconds ).executeOnExecutor( downloadUrl );
                    if( task == null )
                        Logger2.e( logTag, "download task cannot be created" );
                    else
                        runningTasks.add( task );
                }
            }
            else
            {
                failedTasks ++;
                // A failure ends the phase only when nothing is pending and every finished task
                // failed; otherwise the remaining downloads decide the outcome.
                if( pendingDownloads == 0 && failedTasks == finishedTasks ) // failed to download
                {
                    Logger2.e( logTag, "Failed to download" );
                    stats.state = "com.iPass.OpenMobile.CONNECTION_TEST_FAILED";
                    this.listener.onNotify( stats );
                    return;
                }
            }

            // This runs after both success and failure. An all-failed run has returned above.
            if( pendingDownloads == 0 )
            {
                // Successes outside a full batch are averaged by their own count; after 11
                // successes, 3 remain and their summed time divided by 3 is added.
                int remainder = successfulDownloads % 8;
                if( pendingTimeNanos != 0 && remainder != 0 )
                    stats.downloadTimeNanos += ( pendingTimeNanos / remainder );

                Logger2.i( logTag, "Download task finished ", Integer.toString( finishedTasks ), " succeed task "
                        , Integer.toString( successfulDownloads ), " download bytes ", Long.toString( stats.downloadDataBytes )
                        , " timeTaken ", Long.toString( stats.downloadTimeNanos ) );

                // The phase passes only with more than 1024 bytes in total; less counts as a
                // failed test even if some downloads succeeded.
                if( stats.downloadDataBytes > 1024 )
                {
                    stats.averageDownloadRateBytes = RateCalculator.calculate(stats.downloadDataBytes, stats.downloadTimeNanos);
                    stats.state = "com.iPass.OpenMobile.DOWNLOAD_TEST_COMPLETED";
                    this.listener.onNotify( stats );
                }
                else
                {
                    Logger2.e( logTag, "Download byte is too low failing the test" );
                    stats.state = "com.iPass.OpenMobile.CONNECTION_TEST_FAILED";
                    this.listener.onNotify( stats );
                }
            }
        }

        @Override
        public synchronized void onUploadProgress( final long bytesSend, final long timeTaken, final int progress )
        {
            mainHandler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    Logger2.d( logTag, "Upload bytes ", Long.toString( bytesSend ), " timeTaken ", Long.toString( timeTaken ), " progress ", Integer.toString( progress ) );
                    // The upload rate comes from this single update's bytes and time, not from a
                    // running total as for downloads; progress again only rises.
                    if ( timeTaken > 0 )
                    {
                        stats.uploadRate = RateCalculator.calculate( bytesSend, timeTaken );
                    }
                    stats.state = "com.iPass.OpenMobile.UPLOAD_STATISTICS";
                    if( progress > stats.uploadProgress )
                        stats.uploadProgress = progress;
                    TestListener.this.listener.onNotify( stats );
                }
            } );
        }

        @Override
        public void onUploadTestComplete( long uploadBytes, long durationNanos, boolean success )
        {
            if ( success )
            {
                stats.uploadDataBytes += uploadBytes;
                stats.uploadTimeNanos += durationNanos;
                Logger2.i( logTag, "Upload bytes " + Long.toString( uploadBytes ), " timeTaken " + Long.toString( durationNanos ) );

                // The average is recomputed only when both totals are positive, so no zero
                // duration reaches the calculator.
                if ( stats.uploadDataBytes > 0 && stats.uploadTimeNanos > 0)
                {
                    stats.averageUploadRateBytes = RateCalculator.calculate( stats.uploadDataBytes, stats.uploadTimeNanos );
                }
            }
            else
            {
                Logger2.e( logTag, "Failed to upload" );
                // An upload failure fails the whole test only under forceFullTest or when
                // downloads produced at most 1024 bytes; otherwise it falls through and is
                // reported as completed with whatever upload figures already exist.
                if(forceFullTest || stats.downloadDataBytes <= 1024)
                {
                    stats.state = "com.iPass.OpenMobile.CONNECTION_TEST_FAILED";
                    this.listener.onNotify( stats );
                    return;
                }
            }

            stats.state = "com.iPass.OpenMobile.UPLOAD_TEST_COMPLETED";
            this.listener.onNotify( stats );
        }

        private void testLatency( ArrayList<URL> servers )
        {
            Logger2.i( logTag, "testLatency" );

            latencyComplete = false;
            // Counters reset on each call; the probe count is lowered below for every task that
            // could not be created.
            latencyProbes = servers.size();
            latencyFailures = 0;
            stats.latencyStartTime = System.currentTimeMillis();

            // An empty list fails at once, after the start time is recorded, and no
            // LATENCY_TEST_STARTED is sent.
            if ( servers.isEmpty() )
            {
                Logger2.w( logTag, "no urls configured" );
                stats.state = "com.iPass.OpenMobile.CONNECTION_TEST_FAILED";
                this.listener.onNotify( stats );
                return;
            }

            stats.state = "com.iPass.OpenMobile.LATENCY_TEST_STARTED";
            this.listener.onNotify( stats );

            // One probe per server, all in parallel; onLatencyTestComplete keeps the first
            // success.
            for ( URL server : servers )
            {
                LatencyTask task = (LatencyTask) new LatencyTask( this ).executeOnExecutor( server );
                if( task == null )
                {
                    Logger2.e( logTag, "latency task cannot be created" );
                    latencyProbes --;
                }
                else
                    runningTasks.add( task );
            }
        }

        void testDownload(URL resourceUrl, long timeout)
        {
            Logger2.i( logTag, "testDownload" );

            stats.state = "com.iPass.OpenMobile.DOWNLOAD_TEST_STARTED";
            this.listener.onNotify( stats );

            // Start of the budget window checked when deciding whether to start more downloads.
            downloadStartNanos = System.nanoTime();

            downloadTimeoutSeconds = timeout;
            // Stored on the runner so onDownloadTestComplete can start more downloads of the same
            // resource.
            downloadUrl = resourceUrl;

            // Starts 8 parallel downloads, the batch size over which onDownloadTestComplete
            // averages time.
            for( int count = 0 ; count < 8 ; count ++ )
            {
                pendingDownloads ++;
                DownloadTask task = (DownloadTask) new DownloadTask( this, downloadTimeoutSeconds ).executeOnExecutor( resourceUrl );
                if( task == null )
                    Logger2.e( logTag, "download task cannot be created" );
                else
                    runningTasks.add( task );
            }
        }

        void testUpload(URL uploadServer, int uploadSize, int timeoutSeconds)
        {
            Logger2.i( logTag, "testUpload" );

            stats.uploadUrl = uploadServer;
            stats.state = "com.iPass.OpenMobile.UPLOAD_TEST_STARTED";
            this.listener.onNotify( stats );
            UploadTask uploadTask = new UploadTask( context, uploadSize, timeoutSeconds, this );
            // The upload task is also added to runningTasks so cancel reaches it.
            currentTask = uploadTask.testStart( uploadServer );
            if( currentTask == null )
                Logger2.e( logTag, "upload task cannot be created" );
            else
                runningTasks.add( currentTask );
        }

        private void parseLatencyOutput( String output )
        {
            if ( StringUtils.isNullOrEmpty( output ) )
            {
                Logger2.e( logTag, "output cannot be empty" );
                return;
            }

            // One line is read as a bare round-trip time; two or more lines are read as a summary,
            // with packet counts on the first line and min/avg/max on the second.
            String[] rtcLines = output.split( "\n" );

            if ( rtcLines != null && rtcLines.length > 0)
            {
                String rttAvgStr = "";

                if(rtcLines.length == 1)
                {
                    String rtcStr = rtcLines[0];
                    try
                    {
                        // single-line output, e.g. [23 ms]
                        rttAvgStr = rtcStr.replaceAll( "\\[|\\]", "" );
                        if(rttAvgStr != null && rttAvgStr.contains( "ms" ))
                            rttAvgStr = rttAvgStr.replace( "ms", "" );
                    }
                    catch(Exception e)
                    {
                        Logger2.e( logTag, "exception:", e.getMessage() );
                    }

                    // The same value fills min, average and max.
                    float rtt = Conversions.getFloat( rttAvgStr );
                    stats.rttMax = rtt;
                    stats.rttAvg = rtt;
                    stats.rttMin = rtt;
                }
                else
                {
                    // For example "4 packets transmitted, 4 received, 0% packet loss, time 3004ms"
                    // gives 4 transmitted, 4 received, 0 loss and 3004 ms.
                    String[] packetStats = rtcLines[0].split( ", " );
                    // A fixed-length prefix and the last two characters are dropped, leaving
                    // slash-separated values of which only the first three are used.
                    String[] rttStats = rtcLines[1].substring( 23, rtcLines[1].length() - 2 ).split( "/" );

                    stats.packetsTransmitted = Conversions.getInteger( packetStats[0].split( " " )[0] );
                    stats.packetsReceived = Conversions.getInteger( packetStats[1].split( " " )[0] );
                    stats.packetLoss = Conversions.getInteger( packetStats[2].split( " " )[0].replace( "%", "" ) );
                    stats.timeMillis = Conversions.getInteger( packetStats[3].split( " " )[1].replace( "ms", "" ) );

                    stats.rttMin = Conversions.getFloat( rttStats[0] );
                    stats.rttAvg = Conversions.getFloat( rttStats[1] );
                    stats.rttMax = Conversions.getFloat( rttStats[2] );
                }
            }
        }
    }

    // Does latency test only
    private class LatencyOnlyTest implements SpeedTestListener
    {
        private TestListener testListener;
        private LatencyResultListener listener;
        private ConnectionProfilerParser profileParser = null;

        /**
         * Loads the connection profiler whose download server list startTest probes.
         */
        LatencyOnlyTest( LatencyResultListener listener )
        {
            this.listener = listener;
            profileParser = ConfigManager.getInstance( context ).getConnectionProfiler();
            testListener = new TestListener( this );
        }

        /**
         * Passes on only latency start, progress, completion and failure states and drops all
         * others; completion broadcasts status 1 and failure status 0.
         */
        @Override
        public void onNotify( SpeedTestStats stats )
        {
            String state = stats.getState();
            if ( state.equals( "com.iPass.OpenMobile.LATENCY_TEST_STARTED" ) || state.equals( "com.iPass.OpenMobile.LATENCY_UPDATE" ) )
            {
                this.listener.onNotify( stats );
            }
            else if ( state.equals( "com.iPass.OpenMobile.LATENCY_TEST_COMPLETED" ) )
            {
                Logger2.i( logTag, "Latency test completed" );
                this.listener.onNotify( stats );
                broadcastResult(stats, Profile.SpeedTestMode.LATENCY_ONLY, 1);
            }
            else if ( state.equals( "com.iPass.OpenMobile.CONNECTION_TEST_FAILED" ) )
            {
                this.listener.onNotify( stats );
                broadcastResult(stats, Profile.SpeedTestMode.LATENCY_ONLY, 0);
            }
        }

        public void startTest()
        {
            // Recorded before probing so the broadcast covers the whole test.
            startTimeMillis = System.currentTimeMillis();
            ArrayList<URL> downloadServerList = profileParser.getDownloadServerList();
            testListener.testLatency( downloadServerList );
        }
    }

    // includes latency, download, and upload tests
    private class FullSpeedTest implements SpeedTestListener
    {
        private TestListener testListener;
        private SpeedTestListener listener;
        /**
         * Host whose probe succeeded first; download and upload both need it and are skipped with
         * a warning while it is null.
         */
        private URL latencyServer;
        private ConnectionProfilerParser profileParser = null;
        private Profile.SpeedTestMode mode;

        /**
         * Rates the final stats using the connection profiler's settings.
         */
        private QualityCalculator qualityCalculator;

        FullSpeedTest( SpeedTestListener listener, Profile.SpeedTestMode mode )
        {
            this.listener = listener;
            profileParser = ConfigManager.getInstance( context ).getConnectionProfiler();
            testListener = new TestListener(this);
            this.mode = mode;

            qualityCalculator = new QualityCalculator( profileParser );
        }

        private void startDownloadTest()
        {
            SpeedTestLimits testLimits = null;

            if ( latencyServer != null )
            {
                // Full-test limits under forceFullTest or FULL_TEST mode, mini limits otherwise,
                // with manual limits as the fallback when the chosen set is not configured.
                if (forceFullTest || mode == Profile.SpeedTestMode.FULL_TEST)
                    testLimits = profileParser.getQualityProfile().getFullTestParams();
                else
                    testLimits = profileParser.getQualityProfile().getMiniTestParams();
                if(testLimits == null)
                {
                    Logger2.w( logTag, "Configured Params for Mini/Full is null, falling back to manual test params" );
                    testLimits = profileParser.getQualityProfile().getManualTestParams();
                }
                String resource = testLimits.getDownloadResource();
                long downloadTimeout = testLimits.getDownloadTimeout();

                // The resource path is appended to the latency server URL, so downloads hit the
                // host whose probe succeeded first.
                String downloadUrlStr = latencyServer.toString() + "/" + resource;
                try
                {
                    // The configured timeout is divided by 1000 to give whole seconds, so 15000
                    // becomes 15; on a malformed URL nothing further runs and no failure state is
                    // sent.
                    testListener.testDownload( new URL( downloadUrlStr ), (int) ( downloadTimeout / 1000 ) );
                }
                catch ( MalformedURLException e )
                {
                    Logger2.i( logTag, "MalformedURLException: ", e.getMessage() );
                }
            }
            else
            {
                Logger2.w( logTag, "Latency test doesn't performed yet" );
            }
        }

        private void startUploadTest()
        {
            if ( latencyServer != null )
            {
                SpeedTestLimits testLimits = null;

                // Same limit selection as startDownloadTest.
                if (forceFullTest || mode == Profile.SpeedTestMode.FULL_TEST)
                    testLimits = profileParser.getQualityProfile().getFullTestParams();
                else
                    testLimits = profileParser.getQualityProfile().getMiniTestParams();
                if(testLimits == null)
                {
                    Logger2.w( logTag, "Configured Params for Mini/Full is null, falling back to manual test params" );
                    testLimits = profileParser.getQualityProfile().getManualTestParams();
                }
                int uploadSize = testLimits.getUploadSize();

                // A zero upload size is replaced by 1 MiB, which is 1048576 bytes.
                if(uploadSize == 0)
                {
                    Logger2.w( logTag, "Configuration have uploadSize as zero" );
                    uploadSize = 1024 * 1024 ;
                }

                long uploadTimeout = testLimits.getUploadTimeout();

                ArrayList<URL> uploadServerUrls = profileParser.getUploadServerList();
                URL uploadUrl = null;
                // Prefers an upload server on the same host as the latency winner; with several
                // matches the last one wins, and with none the first configured server is used.
                for( URL url : uploadServerUrls )
                {
                    if( url.getHost().equals( latencyServer.getHost() ) )
                        uploadUrl = url;
                }

                if( uploadUrl == null )
                    uploadUrl = uploadServerUrls.get( 0 );

                Logger2.i( logTag, "upload Url: ", uploadUrl.toString() );
                testListener.testUpload( uploadUrl, uploadSize, (int) ( uploadTimeout / 1000 ) );
            }
            else
            {
                Logger2.w( logTag, "Latency test doesn't performed yet" );
            }
        }

        /**
         * Every update is forwarded first, then completion states advance latency to download to
         * upload. On upload completion the same object is rated, relabelled
         * CONNECTION_TEST_COMPLETED and sent again, so the listener sees both states. A failure
         * has already been forwarded above, so it is only broadcast here.
         */
        @Override
        public synchronized void onNotify( SpeedTestStats stats )
        {
            listener.onNotify(stats);

            String state = stats.getState();
            if ( state.equals( "com.iPass.OpenMobile.LATENCY_TEST_COMPLETED" ) )
            {
                Logger2.i( logTag, "Latency test completed" );
                latencyServer = stats.getLatencyServer();
                startDownloadTest();
            }
            else if ( state.equals( "com.iPass.OpenMobile.DOWNLOAD_TEST_COMPLETED" ) )
            {
                Logger2.i( logTag, "Download test completed" );
                startUploadTest();
            }
            else if ( state.equals( "com.iPass.OpenMobile.UPLOAD_TEST_COMPLETED" ) )
            {
                Logger2.i( logTag, "Upload test completed" );

                //evaluate speed quality
                stats.speedQuality = qualityCalculator.getQualityType(stats);
                stats.state = "com.iPass.OpenMobile.CONNECTION_TEST_COMPLETED";
                listener.onNotify(stats);
                broadcastResult(stats, mode, 1);

            }
            else if ( state.equals( "com.iPass.OpenMobile.CONNECTION_TEST_FAILED" ) )
            {
                broadcastResult(stats, mode, 0);
            }
        }

        public void startTest()
        {
            // Recorded before probing so the broadcast covers all three phases.
            startTimeMillis = System.currentTimeMillis();
            ArrayList<URL> downloadServerList = profileParser.getDownloadServerList();
            testListener.testLatency( downloadServerList );
        }
    }
}
