package app.dns;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Themis results kept per SSID, so that networks already answered need no new query. */
public class NetworkCache {
    private final Map<String, NetworkResult> results = new ConcurrentHashMap<String, NetworkResult>();

    /** Keeps the batch's results, replacing earlier ones for the same SSID. */
    public void update(ResultBatch batch) {
        for (NetworkResult result : batch.getResults()) {
            results.put(result.ssid, result);
        }
    }

    /** The cached result for the SSID, or null. */
    public NetworkResult get(String ssid) {
        return results.get(ssid);
    }

    public void clearFromCache(List<AccessPointRequest> requests) {
        for (AccessPointRequest request : requests) {
            results.remove(request.ssid);
        }
    }
}
