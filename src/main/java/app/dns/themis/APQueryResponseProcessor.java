/*
 * Turns the raw results of a batch of DNS workers into one ResultBatch for the ResponseCallback.
 * processResponses walks every worker. Failed or undecodable ones have their access point and
 * cellular requests put on the batch's pending list. Decoded ones go through handleAction and, on
 * a success verdict, through handleSuccessResponse, which parses the JSON payload into
 * NetworkResult and CellularResult entries for the succeeded list. The ttl field is state shared
 * across calls: success responses write it and it is handed to the listener once per batch, while
 * an "ignore" verdict also removes the requested networks from the NetworkCache.
 */
package app.dns.themis;

import android.content.Context;

import app.util.Logger2;
import app.util.StringUtils;
import app.dns.AccessPointRequest;
import app.dns.NetworkCache;
import app.dns.NetworkRecord;
import app.dns.NetworkResult;
import app.dns.QoeMetrics;
import app.dns.ResultBatch;
import app.dns.themis.APQueryRunner.DnsWorker;
import app.dns.ThemisKeyManager;
import app.dns.cellular.CellularRequest;
import app.dns.cellular.CellularResult;
import app.dns.kronos.KronosState;

import com.openmobile.themis.dns.JniHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APQueryResponseProcessor{
    private static String TAG = "OM.ThemisDns.APQueryResponseProcessor";

    private Context context;

    final private NetworkCache cache;
    final ResponseCallback listener;
    JniHelper jniHelper;
    /**
     * Written only when a parsed success response carries ttml. It is an instance field, so it
     * starts at 0, keeps its value across batches, and processResponses passes whatever it holds
     * at the end.
     */
    private int ttl;

    APQueryResponseProcessor(Context context, NetworkCache cache, ResponseCallback listener){
        this.context = context;
        this.listener = listener;
        this.cache = cache;
        // One JniHelper per processor, reused by decodeResponse for every worker.
        jniHelper = new JniHelper(context);
    }

    /**
     * Puts a worker's access point and cellular requests on the pending list together, so a failed
     * worker's requests are kept rather than dropped.
     */
    private void addToPending(DnsWorker worker, ResultBatch resultBatch) {
        resultBatch.appendToPendingList(worker.getAPRequestList(), worker.getCNRequestList());
    }

    /**
     * Synchronized, so two batches cannot interleave their ttl updates and callbacks. startTime is
     * taken by the caller before the workers are submitted, so the recorded query time covers
     * submission, waiting and parsing. Each worker adds exactly one to either success or failure;
     * e.g. 3 workers where one timed out and one got bad crypto give Success = 1, Failed = 2 and
     * two workers' requests on the pending list.
     */
    public synchronized void processResponses(List<DnsWorker> handlers, long startTime){
        ResultBatch resultBatch = new ResultBatch();
        int success = 0;
        int failure = 0;

        for (DnsWorker worker : handlers) {
            if (worker.isSuccessful()) {
                Logger2.i(TAG, String.format("Dns request succeeded, raw response = %s", worker.getResponse()));
                // The decoder gets the worker's header and the counts of access point and cellular
                // requests the query carried, and fills the action object in place.
                JniHelper.ThemisResponseMsgAction action = decodeResponse(worker.getHeader(), worker.getAPRequestList().size(), worker.getCNRequestList().size(), worker.getResponse());
                if (action == null) {
                    Logger2.i(TAG, String.format("Could not decode the response... sending to rest..."));
                    addToPending(worker, resultBatch);
                    ++failure;
                }
                else if (handleAction(worker.getAPRequestList(), worker.getCNRequestList(), action, resultBatch))
                    ++success;
                else {
                    addToPending(worker, resultBatch);
                    ++failure;
                }
            }
            else {
                addToPending(worker, resultBatch);
                ++failure;
            }
        }

        Logger2.i(TAG, String.format("Dns query results: Success = %d, Failed = %d", success, failure));
        long endTime = System.currentTimeMillis();
        resultBatch.setDnsQueryTime(endTime - startTime);
        resultBatch.setQueryStartTime(startTime);
        resultBatch.setQueryEndTime(endTime);
        // Fires once per call even when every worker failed, in which case the batch holds only
        // pending entries and the ttl left from earlier batches.
        listener.onResponseProcessingCompleted(resultBatch, ttl);
    }

    /**
     * Returns null without any native call when the response is null or empty; otherwise returns a
     * new action filled by the native decoder, whatever outcome it reports.
     */
    private JniHelper.ThemisResponseMsgAction decodeResponse(JniHelper.ThemisMessageHeader header, int apRequestSize, int cnRequestSize, String response) {
        if (StringUtils.isNullOrEmpty(response))
            return null;
        JniHelper.ThemisResponseMsgAction action = new JniHelper.ThemisResponseMsgAction();
        jniHelper.JniProcessThemisMsgAPQueryResponse(header, apRequestSize, cnRequestSize, response, action);
        return action;
    }

    // true when the response was a success and the success handler accepted it
    private boolean handleAction(ArrayList<AccessPointRequest> requestedNetworks, ArrayList<CellularRequest> requestedCellularNetworks,
                                 JniHelper.ThemisResponseMsgAction action, ResultBatch batch) {
        boolean skipped = true;
        Logger2.i(TAG, String.format("Response: %s", action.toString()));
        // Only THEMIS_SUCCESS can yield true; every other action, unknown ones included, returns
        // false, so processResponses puts the worker's requests on the pending list.
        switch (action.getAction()) {
            case THEMIS_SUCCESS:
                skipped = handleSuccessResponse(requestedNetworks, requestedCellularNetworks, action.mResponseData, batch);
                break;
            case THEMIS_BAD_CRYPTO:
                // Bad crypto renews the key but still counts as a failure for this batch; the
                // requests go to pending and are not resent here.
                Logger2.i(TAG, "Received bad crypto error, renewing themis key.");
                ThemisKeyManager.getInstance(context).renewThemisKey();
                skipped = false;
                break;
            default:
                skipped = false;
                break;
        }
        return skipped;
    }

    /**
     * The i-th entry of "networks" is paired with the i-th requested access point by position, so
     * the lengths must match exactly; e.g. 4 requests and 3 entries fail the whole worker. Any
     * exception also returns false. Changes made before a later exception, such as the cache
     * removal, ttl or the batch's Kronos state, are not undone.
     */
    private synchronized boolean handleSuccessResponse(ArrayList<AccessPointRequest> requestedNetworks,
                                                       ArrayList<CellularRequest> requestedCellularNetworks,
                                                       String resultObject, ResultBatch resultBatch) {
        try {
            ArrayList<NetworkResult> results = new ArrayList<NetworkResult>();
            JSONObject responseObject = new JSONObject(resultObject);
            JSONArray networksResponses = responseObject.getJSONArray("networks");

            if (requestedNetworks.size() != networksResponses.length()) {
                Logger2.i(TAG, "Request and response size are not equal, failing this request...");
                return false;
            }

            Logger2.i(TAG, "Request and response size are equal, processing responses...");

            String actionKey = "act";
            // Stays use when "act" is absent or holds any value other than accept or ignore, which
            // are compared without case.
            KronosState kronosDecisionOnDns = KronosState.use;
            if (!responseObject.isNull(actionKey)) {
                String value  = responseObject.getString(actionKey);
                Logger2.i(TAG, String.format("handleSuccessResponse : act value = %s", value));
                if(value.equalsIgnoreCase("accept")) {
                    kronosDecisionOnDns = KronosState.use;
                } else if(value.equalsIgnoreCase("ignore")) {
                    // The cache removal happens here, before any per-network parsing, so it stands
                    // even if the rest of the response fails.
                    kronosDecisionOnDns = KronosState.doNotUse;
                    //clean up cached networks based on the verdict
                    clearFromCache(requestedNetworks);
                }
            } else {
                Logger2.e(TAG, "handleSuccessResponse : act value is null!");
            }

            String ttmlKey = "ttml";
            if(!responseObject.isNull(ttmlKey)) {
                int value = responseObject.getInt(ttmlKey);
                Logger2.i(TAG, String.format("handleSuccessResponse : ttml value = %d", value));
                // abs makes the sign irrelevant: a ttml of 5 or -5 both store 300. A missing ttml
                // leaves the previous ttl.
                ttl = Math.abs(value)*60;
            }
            else {
                Logger2.i(TAG, "handleSuccessResponse: ttml value is null");
            }

            resultBatch.setKronosState(kronosDecisionOnDns);
            for (int i=0; i<networksResponses.length(); i++) {
                JSONObject info = networksResponses.getJSONObject(i);

                NetworkResult result = new NetworkResult(NetworkResult.ThemisDataSource.DNS);
                result.setKronosState(kronosDecisionOnDns);
                // Index is in range because of the length check above.
                AccessPointRequest ap = requestedNetworks.get(i);
                result.ssid = ap.ssid;

                String profileRestrictedKey = "pr";
                // Each optional key is read only when present and non-null; a present key of the
                // wrong type makes the getter throw and fails the whole response.
                if(!info.isNull(profileRestrictedKey)) {
                    int value = info.getInt(profileRestrictedKey);
                    result.setProfileRestricted(value);
                }
                else {
                    Logger2.i(TAG, "handleSuccessResponse: pr value is null");
                }

                String minSignalStregnthkey = "mss";
                if(!info.isNull(minSignalStregnthkey)) {
                    int value = info.getInt(minSignalStregnthkey);
                    result.minSignalStrength = value;
                }
                else {
                    Logger2.i(TAG, "handleSuccessResponse: min Signal Strength value is null");
                }

                String isMobileKey = "mob";
                if(!info.isNull(isMobileKey)) {
                    boolean value = info.getBoolean(isMobileKey);
                    result.setIsMobile(value);
                }
                else {
                    Logger2.i(TAG, "handleSuccessResponse: mobile/moving network flag is null");
                }

                // BSSIDs are copied from the request, not the response; arraySize and recordSize
                // feed only the log lines.
                int arraySize = ap.bssids.size();
                result.bssids.addAll(ap.bssids);
                int recordSize = 0;
                String networksKey = "as";
                if (!info.isNull(networksKey)) {
                    JSONArray networks = info.getJSONArray(networksKey);
                    recordSize = networks.length();
                    // Each "as" entry becomes one NetworkRecord, added in response order; missing
                    // keys leave that record field unset while the local copies keep -1 or 0 for
                    // the log.
                    for (int j = 0; j < networks.length(); ++j) {
                        NetworkRecord record = new NetworkRecord();
                        JSONObject networkInfo = networks.getJSONObject(j);
                        String type = null;
                        String typeKey = "t";
                        int predictedSuccess = -1;
                        int probe = -1;
                        int isRecovery = 0;

                        if(!networkInfo.isNull(typeKey)) {
                            type = networkInfo.getString(typeKey);
                            record.type = type;
                        }
                        else {
                            Logger2.i(TAG, "handleSuccessResponse: type value is null");
                        }

                        String predictedSuccessKey = "ps";
                        if(!networkInfo.isNull(predictedSuccessKey)) {
                            predictedSuccess =networkInfo.getInt(predictedSuccessKey);
                            record.setPredictedSuccess(predictedSuccess);
                        }
                        else {
                            Logger2.i(TAG, "handleSuccessResponse: predictedSuccess value is null");
                        }

                        String probeKey = "pb";
                        if(!networkInfo.isNull(probeKey)) {
                            probe =networkInfo.getInt(probeKey);
                            record.probe =probe;
                        }
                        else {
                            Logger2.i(TAG, "handleSuccessResponse: probe value is null");
                        }

                        String isRecoveryKey = "rc";
                        if(!networkInfo.isNull(isRecoveryKey)) {
                            isRecovery =networkInfo.getInt(isRecoveryKey);
                            record.rc =isRecovery;
                            Logger2.i(TAG, "handleSuccessResponse: rc value is ", isRecovery);
                        }

                        String netKey = "net";
                        if(!networkInfo.isNull(netKey)) {
                            String value =networkInfo.getString(netKey);
                            record.net =value;
                            Logger2.i(TAG, "handleSuccessResponse: net value is", value);
                        }

                        String b1Key = "b1";
                        if(!networkInfo.isNull(b1Key)) {
                            long value =networkInfo.getLong(b1Key);
                            record.b1 =value;
                            Logger2.i(TAG, "handleSuccessResponse: b1 value is", value);
                        }

                        result.getThemisNetworksResponse().add(record);
                        Logger2.i(TAG, String.format("SSID=%s(%s), BSSID count=%s, network=%s, type=%s, predictedSuccess=%s, probe=%s, isRecovery=%s", result.ssid, StringUtils.asciiToHex(result.ssid), arraySize, j + 1, type, predictedSuccess, probe, isRecovery));
                    }
                }

                // QoE errors are contained in parseQoe and never fail the response.
                parseQoe(info, result);

                Logger2.i(TAG, "SSID=", result.ssid, ",BSSID Count=", arraySize," networks count=", recordSize);
                Logger2.i(TAG, String.format("SSID=%s(%s), BSSID Count=%s, networks count=%s, mss=%s, canUse=%s, pr=%s, isMobile=%s",
                    result.ssid, StringUtils.asciiToHex(result.ssid), arraySize, recordSize, result.minSignalStrength, result.canUse(), result.getProfileRestricted(), result.isMobile()));
                if (result.qoe != null)
                    Logger2.i(TAG, String.format("qoe uploadSpeed=%s, downloadSpeed=%s, latency=%s, packetLoss=%s",
                        result.qoe.getUploadSpeed(), result.qoe.getDownloadSpeed(), result.qoe.getLatency(), result.qoe.getPacketLoss()));
                else
                    Logger2.i(TAG, "QoE is null");
                results.add(result);
            }

            ArrayList<CellularResult> cellularResults =  new ArrayList<>();
            // Parsed after all access point results; an exception here still returns false and
            // discards the access point results built so far.
            parseCellularNetworks(responseObject, requestedCellularNetworks, cellularResults);

            // Appended only at the very end, so the batch never holds part of this worker's
            // results.
            resultBatch.appendToSucceededList(requestedNetworks, results, requestedCellularNetworks, cellularResults);

        } catch (Exception e) {
            Logger2.e(TAG, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * A null cache is tolerated; the ignore verdict then has no cache effect.
     */
    private void clearFromCache(ArrayList<AccessPointRequest> requestedNetworks) {
        if(null != cache) {
            cache.clearFromCache(requestedNetworks);
        }
    }

    /**
     * A JSONException from the nested qoe object is logged and swallowed, leaving result.qoe as it
     * was, so one bad qoe entry does not reject the response.
     */
    private void parseQoe(JSONObject info, NetworkResult result) {
        if (!info.isNull("qoe")) {
            try{
                result.qoe = QoeMetrics.loadJsonObject(info.getJSONObject("qoe"));
            } catch (JSONException e){
                Logger2.e(TAG, e.getMessage());
            }
        }
        else{
            Logger2.i(TAG, "handleSuccessResponse: qoe value is null");
        }
    }

    /**
     * Pairs the i-th "cns" entry with the i-th cellular request by position. A missing, null or
     * empty "cns" adds nothing. Lengths are not compared: more entries than requests makes get
     * throw and fails the whole response, while fewer leave the remaining requests without a
     * result.
     */
    private void parseCellularNetworks(JSONObject responseObject, ArrayList<CellularRequest> requestedCellularNetworks, ArrayList<CellularResult> results) throws JSONException {
        if(null == results) {
            return;
        }

        String jsonObjectName = "cns";
        if(responseObject.isNull(jsonObjectName)) {
            return;
        }

        JSONArray cellularNetworks = responseObject.getJSONArray(jsonObjectName);
        Logger2.i(TAG, "Cellular networks DNS responses = ", cellularNetworks.toString());

        if(cellularNetworks.length() == 0) {
            return;
        }

        for(int i = 0; i < cellularNetworks.length(); i++) {
            CellularRequest cellularRequest = requestedCellularNetworks.get(i);
            JSONObject cellularNetwork = cellularNetworks.getJSONObject(i);
            if(null != cellularNetwork) {
                CellularResult result = new CellularResult(cellularRequest.getCellularNetwork(), cellularNetwork);
                results.add(result);
                Logger2.i(TAG, "Received response for cellular network with id = ", result.cellularNetwork.getUniqueId());
            }
        }
    }

    /**
     * Receives the assembled batch and the processor's current ttl once per processResponses call.
     */
    public interface ResponseCallback {
        void onResponseProcessingCompleted(ResultBatch batch, int ttl);
    }
}
