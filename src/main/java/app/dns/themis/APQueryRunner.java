/*
 * Runs batches of prepared DNS queries in parallel and hands the workers to an
 * APQueryResponseProcessor. sendDnsQuery posts a QueryEvent to the singleton's event runner, and
 * onEvent passes it to runQueries. runQueries wraps each QueryRequest in a DnsWorker and submits
 * it to a shared three-thread pool. It then polls until all workers report done or about eight
 * seconds pass, and calls processResponses with every worker, finished or not. Workers publish
 * their outcome through volatile fields that the polling and the processor read.
 */
package app.dns.themis;

import app.util.AsyncEventRunner;
import app.util.Logger2;
import app.util.StringUtils;
import app.dns.AccessPointRequest;
import app.dns.DnsClient;
import app.dns.cellular.CellularRequest;

import com.openmobile.themis.dns.JniHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class APQueryRunner extends AsyncEventRunner {
    private static String TAG = "OM.ThemisDns.APQueryRunner";

    public static int queryTimeoutMs = 6000;
    public static int retryCount = 3;

    /**
     * Shared by every batch, so at most three queries run at once; further workers wait in the
     * queue and may still be queued when the wait ends.
     */
    private final static ExecutorService executor = Executors.newFixedThreadPool(3);

    private static APQueryRunner instance = null;

    private APQueryRunner(){
        super(TAG);
        // Started as soon as the single instance exists, so events can be posted right away.
        super.start();
    }

    /**
     * Sleeps before each check, so even a batch that finishes at once waits one second; after
     * eight checks, about 8 s, it stops waiting regardless. An interrupt ends the wait early.
     */
    private void waitForWorkers(List<DnsWorker> workers) {
        for (int i = 0; i < 8; i++) {
            try {
                Thread.sleep(1000);
                if (allDone(workers)) {
                    break;
                } else {
                    Logger2.v(TAG, "waitForWorkers sleepCount:", i);
                }
            } catch (InterruptedException e) {
                Logger2.e(TAG, e.getMessage());
                break;
            }
        }
    }

    public synchronized static APQueryRunner getInstance(){
        if(instance == null){
            instance = new APQueryRunner();
        }
        return instance;
    }

    @Override
    protected void onEvent(AsyncEvent e) {
        try {
            // Matches the exact class, so a subclass of QueryEvent is ignored; an exception is
            // logged and the event dropped.
            if(e != null && e.getClass().equals(QueryEvent.class)) {
                QueryEvent qe = (QueryEvent) e;
                runQueries(qe.queries, qe.listener);
            }
        } catch (Exception ex) {
            Logger2.e(TAG, "raised exception while processing event:", ex.getMessage());
        }
    }

    /**
     * True only means the event was posted; the queries run later and their results reach the
     * processor, not this return value.
     */
    public boolean sendDnsQuery(List<QueryRequest> queries, APQueryResponseProcessor listener){
        try{
            postEvent(new QueryEvent(queries, listener));
            return true;
        }
        catch(Exception e){
            Logger2.e(TAG, e.getMessage());
            return false;
        }
    }

    private void runQueries(List<QueryRequest> queries, APQueryResponseProcessor listener){
        List<DnsWorker> dnsWorkers = new LinkedList<DnsWorker>();
        long start = System.currentTimeMillis();

        for (QueryRequest request : queries) {
            DnsWorker worker = new DnsWorker(request);
            dnsWorkers.add(worker);
            submitWorker(worker);
        }

        waitForWorkers(dnsWorkers);
        Logger2.v(TAG, "Wait over for all queries, initiating response processing...");
        // Called even when some workers are not done; such a worker reports isSuccessful false
        // unless its response is already stored, and is counted as failed.
        listener.processResponses(dnsWorkers, start);
    }

    private void submitWorker(DnsWorker worker){
        try{
            executor.submit(worker);
        }
        catch(Exception e){
            Logger2.e(TAG, e.getMessage());
        }
    }

    /**
     * Stops at the first unfinished worker; an empty list counts as all done.
     */
    private boolean allDone(List<DnsWorker> workers) {
        boolean done = true;
        for (DnsWorker worker : workers) {
            done &= worker.isDone();
            if (!done)
                break;
        }
        return done;
    }

    static class QueryRequest {
        private final JniHelper.PreparedQuery query;
        private final JniHelper.AccessPoint[] accessPoints;
        private final JniHelper.ThemisMessageHeader header;
        ArrayList<AccessPointRequest> apRequests;
        ArrayList<CellularRequest> cnRequests;

        QueryRequest(JniHelper.ThemisMessageHeader header, JniHelper.PreparedQuery query, JniHelper.AccessPoint[] accessPoints,
                     ArrayList<AccessPointRequest> apRequests, JniHelper.CellularNetwork[] cellularNetworks,
                     ArrayList<CellularRequest> cnRequests) {
            this.header = header;
            this.query = query;
            this.accessPoints = accessPoints;
            this.apRequests = apRequests;
            this.cnRequests = cnRequests;
        }
    }

    static class DnsWorker implements Callable<QueryRequest> {

        QueryRequest request;

        /**
         * volatile because pool threads write these while the runner thread reads them.
         */
        private volatile boolean succeeded = false;
        private volatile boolean done = false;
        /**
         * Starts empty, so isSuccessful stays false until a reply is stored.
         */
        private volatile String response = new String();

        public ArrayList<AccessPointRequest> getAPRequestList() {
            return request.apRequests;
        }

        public ArrayList<CellularRequest> getCNRequestList() { return request.cnRequests;}
        public JniHelper.ThemisMessageHeader getHeader() { return request.header; }
        public String getResponse() {
            return response;
        }

        public boolean isDone() { return done; }

        public boolean isSuccessful() {
            return succeeded && !StringUtils.isNullOrEmpty(response);
        }

        private DnsWorker(QueryRequest request) {
            this.request = request;
        }

        private void executeQuery() {
            if (request == null || request.query == null || StringUtils.isNullOrEmpty(request.query.query)) {
                succeeded = false;
                Logger2.i(TAG, "Query data not proper...");
                return;
            }

            JniHelper.PreparedQuery query = request.query;
            Logger2.i(TAG, "accessPoints = ", Arrays.toString(request.accessPoints));
            StringBuilder response = new StringBuilder();
            DnsClient dnsClient = new DnsClient();
            // Per-try timeout starts at 6000 / 3 = 2000 ms. After a failure it sleeps 500 ms and
            // recomputes 2000 + i*1000 - 500, giving 1500 ms for the second try and 2500 ms for
            // the third, about 7.5 s in the worst case with the sleeps.
            int timeout = queryTimeoutMs / retryCount;
            for (int iRetryCount = 0; iRetryCount < retryCount; ++iRetryCount) {
                succeeded = dnsClient.sendDNSRequest(query.query, timeout, response);
                if (succeeded) {
                    // succeeded is set before response is stored; since isSuccessful also checks
                    // the response, a reader between the two sees a failure.
                    this.response = response.toString();
                    break;
                } else {
                    try {
                        Thread.sleep(500);
                        timeout = (queryTimeoutMs / retryCount) + (iRetryCount * 1000) - 500;
                    } catch (InterruptedException e) {
                        Logger2.e(TAG, e.getMessage());
                    }
                }
            }
        }

        @Override
        public QueryRequest call() {
            try {
                executeQuery();
            } catch (Exception e) {
                Logger2.e(TAG, e.getMessage());
            } finally {
                // Set in finally, so a worker that throws still counts as done and lets the wait
                // end.
                done = true;
            }
            return request;
        }
    }

    class QueryEvent extends AsyncEvent {

        public final List<QueryRequest> queries;
        public final APQueryResponseProcessor listener;

        public QueryEvent(List<QueryRequest> queries, APQueryResponseProcessor listener){
            super("APQueryEvent");
            this.queries = queries;
            this.listener = listener;
        }
    }



}
