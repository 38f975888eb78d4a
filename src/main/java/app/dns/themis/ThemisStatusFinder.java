/*
 * Looks up one Wi-Fi network's Themis status off the event bus's thread: find makes sure a key
 * exists, builds an AP query for that single network, and hands it to APQueryRunner with a
 * callback that applies matching results to the network. Both the build-failure path and the
 * callback broadcast OMFindThemisStatusResultEvent, with found false when no result's SSID
 * matches.
 */
package app.dns.themis;

import android.content.Context;

import app.connectivity.bus.EventBus;
import app.connectivity.profile.AppSettings;
import app.connectivity.profile.ConfigManager;
import app.core.util.BackgroundTask;
import app.dns.AccessPointRequest;
import app.dns.NetworkResult;
import app.dns.ResultBatch;
import app.dns.ThemisKeyManager;
import app.dns.cellular.CellularRequest;
import app.events.EventSubscriber;
import app.util.Logger2;
import app.wifi.connection.WifiNetwork;

import com.openmobile.themis.dns.JniHelper;
import com.sollevel.events.OMFindThemisStatusEvent;
import com.sollevel.events.OMFindThemisStatusResultEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Answers OMFindThemisStatusEvent: asks Themis about the network (an AP query under this client's
 * Themis key), gives the network the answer and broadcasts OMFindThemisStatusResultEvent, found
 * or not.
 */
public class ThemisStatusFinder extends EventSubscriber<OMFindThemisStatusEvent> {
    private static final String TAG = "OM.ThemisDns.StatusFinder";

    private final Context context;

    public ThemisStatusFinder(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onEvent(final OMFindThemisStatusEvent event) {
        // the key exchange waits for the DNS server, so not on the bus's thread
        new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                find(event.getNetwork());
            }
        }, TAG).start();
    }

    /**
     * Synchronized on this finder, so concurrent events renew the key and build and send their
     * queries one at a time.
     */
    private synchronized void find(final WifiNetwork network) {
        ThemisKeyManager keyManager = ThemisKeyManager.getInstance(context);
        // An absent or expired key is renewed first; the query is built even when the renewal
        // fails.
        if (!keyManager.hasValidKey()) {
            keyManager.renewThemisKey();
        }
        // Exactly one access point and no cellular networks, so the query asks about this network
        // alone.
        JniHelper.AccessPoint[] aps = { new JniHelper.AccessPoint(network.ssid, network.bssid) };
        JniHelper.ThemisMessageHeader header = new JniHelper.ThemisMessageHeader();
        JniHelper.PreparedQuery query = new JniHelper.PreparedQuery();
        // Any nonzero return counts as failure; the query name ends in the Kronos DNS host name
        // suffix from the configuration.
        if (new JniHelper(context).JniCreateThemisMsgAPQuery(header, aps, new JniHelper.CellularNetwork[0],
                ConfigManager.getInstance(context).getKronosDnsHostNameSuffix(), query) != 0) {
            Logger2.e(TAG, "no Themis query for ", network.ssid);
            // The listener still gets its answer, as not found.
            EventBus.getInstance().broadcast(new OMFindThemisStatusResultEvent(network, false));
            return;
        }
        ArrayList<AccessPointRequest> requests = new ArrayList<AccessPointRequest>(
                Collections.singletonList(new AccessPointRequest(network.ssid, Collections.singletonList(network.bssid))));
        APQueryResponseProcessor processor = new APQueryResponseProcessor(context, null, new APQueryResponseProcessor.ResponseCallback() {
            @Override
            public void onResponseProcessingCompleted(ResultBatch batch, int ttl) {
                boolean found = false;
                // Matching goes through isSsidSame; each matching result is applied and raises its
                // own OMThemisFindAPResponseEvent, while the status result below is sent once per
                // callback.
                for (NetworkResult result : batch.getResults()) {
                    if (network.isSsidSame(result.ssid)) {
                        // The suspended flag is read when the answer arrives, not when the lookup
                        // began.
                        network.setThemisResponse(context, result, AppSettings.getInstance(context).isSuspended());
                        found = true;
                        EventBus.getInstance().broadcast(new OMThemisFindAPResponseEvent());
                    }
                }
                EventBus.getInstance().broadcast(new OMFindThemisStatusResultEvent(network, found));
            }
        });
        APQueryRunner.getInstance().sendDnsQuery(Collections.singletonList(new APQueryRunner.QueryRequest(header, query, aps,
                requests, new JniHelper.CellularNetwork[0], new ArrayList<CellularRequest>())), processor);
    }
}
