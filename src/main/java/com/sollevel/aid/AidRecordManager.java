/*
 * Collects the advertising ID, its limit-ad-tracking flag, the stored client ID and the device
 * record, and hands them to an AidRecordSubmitter for posting to the configured feed. One shared
 * instance comes from getInstance, and initialize must run before any upload because it stores the
 * context and creates the submitter. Uploads then start from three places: initialize, when the
 * app is activated, connected and already has a client ID; a connection event reporting CONNECTED
 * once a client ID is known; and the client-ID-received local broadcast.
 */
package com.sollevel.aid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ads.identifier.client.AdvertisingIdProvider;
import app.ads.identifier.client.ContextProvider;
import app.connectivity.bus.EventBus;
import app.core.connect.mds.MdsConnectivity;
import app.wifi.connection.WifiUtil;
import app.events.EventSubscriber;
import app.core.model.ConnectionStatus;
import app.connectivity.profile.AppSettings;
import app.connectivity.profile.ConfigManager;
import app.core.util.BackgroundTask;
import app.util.Logger2;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollevel.demeter.UsageManager;
import com.sollevel.events.OMConnectionResultEvent;

import org.json.JSONObject;

/**
 * AidRecordManager collects ad ID and device info for submission to the ad ID feed.
 */
public class AidRecordManager
{
    private static String TAG = "iPass.AidRecordManager";

    private AidRecordSubmitter recordSubmitter;
    private static AidRecordManager instance;
    /**
     * Set in initialize from MDS or Wi-Fi state and updated by ConnectionResultListener; only
     * initialize reads it to decide whether to upload.
     */
    private boolean connected;
    /**
     * True once a usable client ID exists: set in initialize when the stored ID is neither null
     * nor "00000", or set by the broadcast receiver.
     */
    private boolean clientIdReceived;

    /**
     * Static so the anonymous ContextProvider in uploadAidRecord can return it; null until
     * initialize runs.
     */
    private static Context appContext;

    /**
     * Uploads on the client-ID broadcast without checking connected, unlike the initialize path.
     */
    private BroadcastReceiver clientIdReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
             String action = intent.getAction();
             if (action != null && action.equals("com.iPass.OpenMobile.ClientIDReceived"))
             {
                 Logger2.i(TAG, "creating record on client id received ");
                 clientIdReceived = true;
                 uploadAidRecord();
             }
        }
    };

    private AidRecordManager()
    {
    }

    /**
     * Subscribed to the event bus in initialize. CONNECTED sets connected and uploads only if a
     * client ID is known; DISCONNECTED or CONNECTION_FAILED clears it; other statuses leave it
     * unchanged.
     */
    private class ConnectionResultListener extends EventSubscriber<OMConnectionResultEvent>
    {
        @Override
        public void onEvent(OMConnectionResultEvent event)
        {
            ConnectionStatus ret = event.getStatus();
            if (ret == ConnectionStatus.CONNECTED)
            {
                connected = true;
                if (clientIdReceived)
                    uploadAidRecord();
                else
                    Logger2.e(TAG, "valid client id not available to post record");
            }
            else if (ret == ConnectionStatus.DISCONNECTED || ret == ConnectionStatus.CONNECTION_FAILED)
                connected = false;
        }
    }

    /**
     * Work runs on a separate BackgroundTask thread, so callers on the main thread are not
     * blocked. If no provider or no ad-ID info is returned, nothing is submitted and nothing is
     * retried here. Requires initialize to have set recordSubmitter.
     */
    private void uploadAidRecord()
    {
        BackgroundTask bt = new BackgroundTask(new Runnable() {
            @Override
            public void run() {

                AdvertisingIdProvider cadm = AdvertisingIdProvider.getInstance( new ContextProvider() {
                    @Override
                    public Object getContext() {return AidRecordManager.appContext;} });
                if ( cadm != null) {
                    // The argument is 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, seven days; the L
                    // suffix makes the product long.
                    AdvertisingIdProvider.AdIdInfo advInfo =  cadm.getAdvertisingIdInfo(7*24*60L*60*1000);
                    if (null != advInfo)
                    {
                        String clientId = AppSettings.getInstance(appContext).getClientID();
                        JSONObject dr = UsageManager.getInstance(appContext).getDeviceRecord().getJSONObject();
                        final JsonParser parser = new JsonParser();
                        // Re-parses the org.json device record's string form into a Gson
                        // JsonObject, the type submit expects.
                        final JsonObject drj = (JsonObject) parser.parse(dr.toString());
                        recordSubmitter.submit(advInfo.getId(), advInfo.isLimitAdTrackingEnabled(), clientId, drj);
                     }
                }
            }
        }, "iPass.AidRecordUpload");
        bt.start();
    }

    /**
     * Creates the instance on the first call; later calls return the same object.
     */
    public static AidRecordManager getInstance()
    {
        if (instance == null)
            instance = new AidRecordManager();
        return instance;
    }

    public void initialize(Context context)
    {
       appContext = context;

        String feedUrl = ConfigManager.getInstance(context).getAidFeedUrl();
       recordSubmitter = new AidRecordSubmitter(appContext, feedUrl);

        // Counts as connected when either an MDS connection or Wi-Fi is up.
        connected = MdsConnectivity.isMdsConnected(context) || WifiUtil.getsInstance(context).isConnected();

        EventBus.getInstance().subscribe(OMConnectionResultEvent.class, new ConnectionResultListener());

        registerClientIdReceiver();

        String clientId = AppSettings.getInstance(appContext).getClientID();
        // A stored ID of "00000" is handled like a missing one.
        if (clientId == null || (clientId.compareTo("00000") == 0))
            clientIdReceived = false;
        else
            clientIdReceived = true;

        // Only an activated state of 1 allows an upload here; otherwise the event listener or
        // broadcast receiver does it later.
        if (AppSettings.getInstance(appContext).getAppActivatedState() == 1)
        {
            if (connected && clientIdReceived)
                uploadAidRecord();
            else
                Logger2.i(TAG, "not connected or no valid client id, pending submit ");
        }
    }

    private void registerClientIdReceiver()
    {
        Logger2.i(TAG, "registering for client id intent");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.iPass.OpenMobile.ClientIDReceived");
        // Registered on LocalBroadcastManager, so it receives only broadcasts sent through it
        // within this process.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(clientIdReceiver, filter);
    }
}
