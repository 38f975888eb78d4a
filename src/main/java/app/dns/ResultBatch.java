/*
 * Collects a batch's outcome through the two append methods, whose lists only grow, and exposes
 * the answered results and the still-pending access point requests; the verdict starts at use
 * until setKronosState changes it.
 */
package app.dns;

import app.dns.cellular.CellularRequest;
import app.dns.cellular.CellularResult;
import app.dns.kronos.KronosState;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of one batch of Themis queries: the networks answered (with their results, in
 * request order), the networks still pending (their query failed), the verdict and the timing.
 */
public class ResultBatch {
    private final ArrayList<AccessPointRequest> succeededRequests = new ArrayList<AccessPointRequest>();
    private final ArrayList<NetworkResult> results = new ArrayList<NetworkResult>();
    private final ArrayList<CellularRequest> succeededCellularRequests = new ArrayList<CellularRequest>();
    private final ArrayList<CellularResult> cellularResults = new ArrayList<CellularResult>();
    private final ArrayList<AccessPointRequest> pendingRequests = new ArrayList<AccessPointRequest>();
    private final ArrayList<CellularRequest> pendingCellularRequests = new ArrayList<CellularRequest>();
    private KronosState kronosState = KronosState.use;
    private long dnsQueryTime;
    private long queryStartTime;
    private long queryEndTime;

    /** Null lists add nothing. */
    public void appendToPendingList(List<AccessPointRequest> apRequests, List<CellularRequest> cnRequests) {
        addAll(pendingRequests, apRequests);
        addAll(pendingCellularRequests, cnRequests);
    }

    /**
     * Each of the four lists is appended on its own and a null one is skipped, so pairing requests
     * with results by index holds only when callers pass matching lists in the same order.
     */
    public void appendToSucceededList(List<AccessPointRequest> apRequests, List<NetworkResult> apResults,
                                      List<CellularRequest> cnRequests, List<CellularResult> cnResults) {
        addAll(succeededRequests, apRequests);
        addAll(results, apResults);
        addAll(succeededCellularRequests, cnRequests);
        addAll(cellularResults, cnResults);
    }

    /**
     * Shared null guard: items go after any already held, keeping their order, so repeated appends
     * accumulate rather than replace.
     */
    private static <T> void addAll(List<T> target, List<T> items) {
        if (items != null) {
            target.addAll(items);
        }
    }

    /**
     * Returns the live list; NetworkCache.update and the status finder iterate it, and changes
     * made through it alter the batch.
     */
    public ArrayList<NetworkResult> getResults() {
        return results;
    }

    /**
     * Also the live list: requests whose query failed, added by appendToPendingList.
     */
    public ArrayList<AccessPointRequest> getPendingRequests() {
        return pendingRequests;
    }

    public KronosState getKronosState() {
        return kronosState;
    }

    public void setKronosState(KronosState kronosState) {
        this.kronosState = kronosState;
    }

    public void setDnsQueryTime(long dnsQueryTime) {
        this.dnsQueryTime = dnsQueryTime;
    }

    public void setQueryStartTime(long queryStartTime) {
        this.queryStartTime = queryStartTime;
    }

    public void setQueryEndTime(long queryEndTime) {
        this.queryEndTime = queryEndTime;
    }
}
