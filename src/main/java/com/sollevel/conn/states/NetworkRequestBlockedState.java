/*
 * Handles the state reached after a connection request was blocked. On entry it registers a local
 * broadcast receiver. If the device is dozing, it schedules a JobScheduler job that needs any
 * network, records the connection end and broadcasts a blocked status. In standby it records and
 * broadcasts without a job. Otherwise it posts a TestAmIOnEvent so the connection flow continues.
 * When the DEFERREDJOB broadcast arrives, the receiver asks the ConnectionManager singleton to
 * retry with the payload's connection mode and then unregisters itself.
 */
package com.sollevel.conn.states;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.accumulator.Accumulator;
import app.core.accumulator.AccumulatorEntry;
import app.connect.ConnectionManager;
import app.wifi.connection.WifiNetwork;
import app.core.connect.payload.ConnectionPayload;
import app.core.connect.payload.PayloadBase;
import app.connect.status.NetworkStatus;
import app.core.model.ConnectionMode;
import app.core.model.ConnectionStatus;
import app.core.util.PowerUtils;
import app.core.util.TimeUtils;

import com.sollevel.conn.events.TestAmIOnEvent;
import com.sollevel.conn.util.DeferredJobService;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * This state represents what happens after the app
 * has requested and failed to get a connection
 * because the network access was blocked by some system service for doze mode
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NetworkRequestBlockedState extends BaseConnectionState
{
    public NetworkRequestBlockedState(ConnectionManager connectionContext)
    {
        super("NetworkRequestBlockedState", connectionContext);
    }

    /**
     * Despite its name, this posts a TestAmIOnEvent built from the payload's AmIOn URL list,
     * connection mode and network. The event carries this state's accumulator so the next state
     * keeps adding to the same record. The payload must be a ConnectionPayload whose network is a
     * WifiNetwork, or the casts throw.
     */
    private void logNetworkProperties()
    {

        ConnectionLog.info(logTag, "postAmIOnEvent");

        ConnectionPayload payload = (ConnectionPayload)getPayload();
        ConnectionMode connMode = payload.getConnectionMode();
        WifiNetwork wifiNetwork = (WifiNetwork)payload.getNetwork();

        StateMachineEvent event = new TestAmIOnEvent(payload.getAmIOnUrlList(),connMode,wifiNetwork);
        event.setAccumulator(getAccumulator());
        super.postEvent(event);
    }

    /**
     * The payload is read when the broadcast arrives, not at registration, so the retry uses the
     * connection mode the payload holds at that moment. Unregistering inside onReceive means a
     * later broadcast starts no second retry unless onEnter registers the receiver again.
     */
    private BroadcastReceiver deferredJobReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectionMode connectionMode = ((ConnectionPayload)getPayload()).getConnectionMode();
            ConnectionManager.getInstance(NetworkRequestBlockedState.this.context).retryConnection(connectionMode);
            LocalBroadcastManager.getInstance(NetworkRequestBlockedState.this.context)
                    .unregisterReceiver(this);
        }
    };

    /**
     * Asks JobScheduler for job id 9107, which runs DeferredJobService from this package once any
     * network is available. Scheduling again with the same id replaces the pending job rather than
     * adding one. A missing scheduler service is logged as a failure, the same as a rejected
     * schedule.
     */
    private void scheduleDeferredJob() {
        JobScheduler scheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName serviceName = new ComponentName(context.getPackageName(),
                DeferredJobService.class.getName());
        JobInfo.Builder builder = new JobInfo.Builder(9107, serviceName);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        int result = scheduler != null?scheduler.schedule(builder.build()): JobScheduler.RESULT_FAILURE;
        ConnectionLog.info(logTag, "job schedule status:", result == JobScheduler.RESULT_FAILURE ? "fail" : "success");
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        boolean powerSaveModeEnabled = PowerUtils.isPowerSavingModeEnabled(context);
        // The returned status then carries the power-save flag into either blocked broadcast
        // below.
        NetworkStatus networkStatus = buildCaptivePortalCapability(false);
        networkStatus.setPowerSaveMode(powerSaveModeEnabled);

        // The receiver is registered on every entry, before the doze and standby checks, even when
        // no job gets scheduled. The receiver removes itself once a broadcast arrives, and onExit
        // removes it otherwise.
        final String deferredJobIntentFilterAction = "smc.intent.action.DEFERREDJOB";
        IntentFilter intentFilter = new IntentFilter(deferredJobIntentFilterAction);
        LocalBroadcastManager.getInstance(context).registerReceiver(deferredJobReceiver, intentFilter);

        PayloadBase payloadBase = ( ConnectionPayload)getPayload();
        ConnectionMode connMode = payloadBase.getConnectionMode();

        WifiNetwork wifiNetwork = (WifiNetwork) payloadBase.getNetwork();
        // Doze is checked first, so a device that reports both doze and standby takes this branch,
        // schedules the job and reports 19109. Only standby without doze reports 19110, and that
        // path schedules no job.
        if (isDeviceDozing()) {
            scheduleDeferredJob();
            recordConnectionEnd(wifiNetwork);
            broadcastConnectionEvent(ConnectionStatus.NETWORK_REQUEST_BLOCKED,wifiNetwork, 19109, networkStatus);
        }
        else if (isStandByMode()) {
            recordConnectionEnd(wifiNetwork);
            broadcastConnectionEvent(ConnectionStatus.NETWORK_REQUEST_BLOCKED, wifiNetwork, 19110, networkStatus);
        }
        else {
            // With neither doze nor standby, nothing reports a block, so the flow goes on to the
            // AmIOn test instead of broadcasting one.
            logNetworkProperties();
        }

    }

    @Override
    public void onExit()
    {
        // This covers the case where no broadcast arrived while in this state. If the receiver
        // already removed itself, the call finds nothing to remove.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(deferredJobReceiver);
        super.onExit();
    }

    /**
     * Status 0 and the blocked code go on the auth-record accumulator, when there is one, and on
     * the state's own accumulator. The code matches onEnter: 19109 when dozing, otherwise 19110
     * in standby, otherwise 19109.
     */
    private void recordConnectionEnd(WifiNetwork wifiNetwork){
        int code;
        // Example: a dozing device gives 19109 whatever its standby state; a device that is not
        // dozing but is in standby gives 19110.
        if (!isDeviceDozing() && isStandByMode()) {
            code = 19110;
        }
        else {
            code = 19109;
        }
        AccumulatorEntry endTime = new AccumulatorEntry("ConnectionEndTime", TimeUtils.getCurrentTime());
        AccumulatorEntry endTimeMillis = new AccumulatorEntry("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis()));
        // The auth-record accumulator is built for the network's current auth record under the
        // current session id. The same two end-time entry objects go on it and on this state's
        // accumulator, so both carry one timestamp pair.
        Accumulator auth = addAuthenticationAccumulator(wifiNetwork.getCurrentAuthRecord(), "",
                connectionMachine.getCurrentSessionId());

        if (auth != null) {
            setConnectionStatus(auth, Integer.parseInt("0"), code);
            auth.addLeafAccumulator(endTime);
            auth.addLeafAccumulator(endTimeMillis);
        }
        setConnectionStatus(Integer.parseInt("0"), code);
        super.addLeafAccumulator(endTime);
        super.addLeafAccumulator(endTimeMillis);
    }


}
