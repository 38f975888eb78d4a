/*
 * Before the AmIOn test, this state walks the payload's auth services in order and checks each one
 * through an InflightService chosen by the network's access type. The callbacks for the current
 * service decide the next step. Success or a non-OLD architecture posts a TestAmIOnEvent tagged
 * with that service. Failure posts a ServiceWaitEvent. UNKNOWN or OLD moves on to the next
 * service. A dozing or standby device skips every check and posts a NetworkAccessSuspendedEvent.
 * The iterator, the current service and the listener are fields shared between onEnter and the
 * asynchronous callbacks.
 */
package com.sollevel.conn.states;

import app.connect.ConnectionManager;
import app.connect.NetworkTransportHelper;
import app.wifi.connection.WifiNetwork;
import app.core.connect.payload.ServiceCheckPayload;
import app.connect.status.ServiceFailure;
import app.core.model.AccessType;
import app.core.model.ConnectionStatus;
import inflight.policy.AuthService;
import app.util.StringUtils;

import com.sollevel.conn.events.NetworkAccessSuspendedEvent;
import com.sollevel.conn.events.ServiceWaitEvent;
import com.sollevel.conn.events.TestAmIOnEvent;
import com.sollevel.conn.util.AccessTypeUtil;
import com.sollevel.conn.util.AuthMethodUpdater;
import com.sollevel.conn.util.inflight.ArchitectureStatus;
import com.sollevel.conn.util.inflight.InflightService;
import com.sollevel.conn.util.inflight.InflightServiceFactory;
import com.sollevel.conn.util.inflight.ServiceStatus;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;

import java.util.Iterator;

/**
 * This state checks the inflight service status of the configured
 * auth services before the AmIOn test.
 */
public class PreAmIonState extends BaseConnectionState
{
    /**
     * The service being checked. It is advanced from authServiceIterator as checks move on, and it
     * is attached to the TestAmIOnEvent or ServiceWaitEvent that gets posted.
     */
    private AuthService authService = null;
    private InflightService inflightService = null;
    /**
     * Rebuilt from the payload's list on each entry. The status and architecture callbacks share
     * it, so each advance uses the next service exactly once.
     */
    private Iterator<AuthService> authServiceIterator = null;
    /**
     * Serves as an identity token for callbacks. A new listener is created per entry and the field
     * is null after exit, so callbacks held by an earlier listener fail the identity check and are
     * dropped.
     */
    private InflightStatusListener inflightListener = null;


    public PreAmIonState(ConnectionManager connectionMachine)
    {
        super("PreAmIonState", connectionMachine);
    }

    /**
     * Posts a TestAmIOnEvent for the current auth service.
     */
    private void logNetworkProperties()
    {

        ServiceCheckPayload payload = (ServiceCheckPayload) super.getPayload();
        TestAmIOnEvent event = new TestAmIOnEvent(payload.getAmIOnEntries(), payload.getConnectionMode(), (WifiNetwork)payload.getNetwork());
        event.setAccumulator(super.getAccumulator());
        event.setAuthService(authService);
        super.postEvent(event);
    }

    /**
     * Only a network that supports authentication gets an in-flight check. The policy auth method
     * is applied first because the access type, and so the InflightService the factory picks, is
     * read from the network's auth method after that update. If there is no factory instance, or
     * the network does not support authentication, the flow goes straight to the AmIOn test.
     */
    private void startInflightCheck()
    {
        ServiceCheckPayload payload = (ServiceCheckPayload) super.getPayload();
        WifiNetwork network = (WifiNetwork) payload.getNetwork();
        if (network.supportsAuthentication())
        {
            final String authMethod = authService.authMethod;
            applyPolicyAuthMethod(network, authMethod);

            AccessType accessType = AccessTypeUtil.getAccessType(network.getAuthMethod());
            inflightService = InflightServiceFactory.createInflightServiceInstance(accessType, authService, context);
            if (inflightService != null)
            {
                ConnectionLog.info("PreAmIonState", "Starting InflightService test");
                inflightService.setServiceStatusCallback(inflightListener);
                // Results of these two requests come back only through the listener set above.
                inflightService.checkInflightStatus();
                inflightService.getFlightInformation();
            }
            else
            {
                ConnectionLog.error("PreAmIonState", "inflight service check not present ");
                logNetworkProperties();
            }
        }
        else
        {
            logNetworkProperties();
        }
    }

    @Override
    public void onEnter()
    {
        super.onEnter();

        ServiceCheckPayload payload = (ServiceCheckPayload) this.getPayload();
        // A missing payload ends entry without posting any event.
        if (payload == null)
        {
            ConnectionLog.error("PreAmIonState", "received null payload - failure to start Service check");
            return;
        }
        super.broadcastConnectionEvent(ConnectionStatus.PRE_AMION, payload.getNetwork());
        WifiNetwork network = (WifiNetwork) payload.getNetwork();
        authServiceIterator = payload.getAuthServices().iterator();

        // Doze or standby takes priority over any auth services. No process binding and no
        // in-flight check happen, and the listener stays null.
        if(isDeviceDozing() || isStandByMode()){
            postNetworkSuspendedEvent(payload, network);
        }
        else if (authServiceIterator.hasNext())
        {
            authService = authServiceIterator.next();
            // Runs once per entry, before the first check only. Later services reached through the
            // iterator run without binding again.
            NetworkTransportHelper.getInstance(context).bindProcessToNetwork();
            inflightListener = new InflightStatusListener();
            startInflightCheck();
        }
        else
        {
            // An empty auth-service list goes straight to the AmIOn test without any in-flight
            // check.
            logNetworkProperties();
        }
    }

    @Override
    public void onExit()
    {
        // After this, any callback from a still-running InflightService returns early. The service
        // itself is not stopped here.
        inflightListener = null;
    }

    private void postNetworkSuspendedEvent(ServiceCheckPayload payload,
                                           WifiNetwork network) {
        ConnectionLog.info("PreAmIonState", "Posting network suspended event");
        StateMachineEvent event = new NetworkAccessSuspendedEvent(payload.getAmIOnEntries(), payload.getConnectionMode(), network);
        event.setAccumulator(accumulator);
        super.postEvent(event);
    }

    private class InflightStatusListener implements InflightService.InflightCallback
    {
        @Override
        public void onServiceStatus(ServiceStatus serviceStatus,
                                    int errorCode, int retryInterval)
        {
            // Drops callbacks arriving through a listener from an earlier entry or after exit.
            if (PreAmIonState.this.inflightListener != this)
            {
                return;
            }
            handleInflightStatus(serviceStatus, errorCode, retryInterval);
        }

        @Override
        public void onParseException()
        {
            if (PreAmIonState.this.inflightListener != this)
            {
                return;
            }
            ServiceCheckPayload payload = (ServiceCheckPayload) PreAmIonState.super.getPayload();
            // A parse failure is broadcast only on a check that is not a retry. On a retry it is
            // silent, and in both cases no event is posted from here.
            if (payload.isRetry() == false)
            {
                ConnectionLog.info("PreAmIonState", "onParseException");
                PreAmIonState.super.broadcastConnectionEvent(ConnectionStatus.SERVICE_CHECK_EXCEPTION, payload.getNetwork());
            }
        }

        @Override
        public void onArchitectureStatus(ArchitectureStatus arch)
        {
            if (PreAmIonState.this.inflightListener != this)
            {
                return;
            }
            handleArchitectureType(arch);
        }
    }

    private void handleInflightStatus(ServiceStatus inflightStatus,  int errorCode, int interval)
    {
        ConnectionLog.info("PreAmIonState", "InflightService available = ", inflightStatus);
        switch (inflightStatus)
        {
            case SUCCESS:
                logNetworkProperties();
                break;
            case FAILURE:
                postServiceWaitEvent(authService, errorCode, interval);
                break;
            case UNKNOWN:
                // Example with services A and B: UNKNOWN for A starts B's check. UNKNOWN for B
                // then posts a ServiceWaitEvent for B with B's error code and interval.
                if (authServiceIterator.hasNext())
                {
                    authService = authServiceIterator.next();
                    ConnectionLog.info("PreAmIonState", "Next authService = ", authService.authMethod);
                    startInflightCheck();
                }
                else
                {
                    postServiceWaitEvent(authService, errorCode, interval);
                }
                break;
        }

    }

    /**
     * The event carries the payload's retry flag, the retry interval reported by the in-flight
     * service, and failure info derived from the error code.
     */
    private void postServiceWaitEvent(AuthService authService, int errorCode, int interval)
    {
        ServiceCheckPayload payload = (ServiceCheckPayload)getPayload();
        StateMachineEvent event =
                new ServiceWaitEvent(payload.getConnectionMode(), payload.getNetwork(),
                                        payload.isRetry(), interval, authService, createServiceFailureInfo(errorCode));
        event.setAccumulator(super.getAccumulator());
        super.postEvent(event);
    }

    private ServiceFailure createServiceFailureInfo(int errCode)
    {
        // An error code of -1 yields null. Code 128 maps to status 0 and 129 to status 1. Any
        // other code gives a ServiceFailure with no status set.
        if (errCode != -1)
        {
            ServiceFailure serviceFailure = new ServiceFailure();
            switch (errCode)
            {
                case 128:
                    serviceFailure.setServiceFailureStatus(0);
                    break;
                case 129:
                    serviceFailure.setServiceFailureStatus(1);
                    break;
            }
            return serviceFailure;
        }
        return null;
    }

    private void handleArchitectureType(ArchitectureStatus archStatus){
        ConnectionLog.info("PreAmIonState", String.format("Architecture = %s", archStatus.toString()));
        // OLD moves on to the next service. When none is left, only an error is logged and no
        // event is posted. Any other architecture goes to the AmIOn test.
        if (archStatus == ArchitectureStatus.OLD){
            if (authServiceIterator.hasNext())
            {
                authService = authServiceIterator.next();
                ConnectionLog.info("PreAmIonState", "Next authService = ", authService.authMethod);
                startInflightCheck();
            }
            else
            {
                ConnectionLog.error("PreAmIonState", "Incorrect configuration present. Please check CMPolicy");
            }
        }
        else {
            logNetworkProperties();
        }
    }

    private void applyPolicyAuthMethod(WifiNetwork network, String authMethod) {
        // A null or empty policy auth method leaves the network untouched.
        if (!StringUtils.isNullOrEmpty(authMethod)) {
            ConnectionLog.info("PreAmIonState", String.format("Applying %s from policy to %s that has %s authMethod",
                            authMethod, network.getSSID(), network.getAuthMethod()));
            network.applyPolicyAuthMethod(authMethod);
            // After the method is applied, the network fields are re-initialised and the network
            // is marked policy-applied. The change is then recorded against the connection-flow
            // and NetworkInfo accumulators.
            network.initNetworkFields();
            network.setPolicyAuthApplied(true);
            AuthMethodUpdater.getInstance(context).
                                            updateAuthMethodInfo(network,
                                            getConnectionFlowAccumulator(getAccumulator()),
                                            accumulator.getAccumulator("NetworkInfo"));
        }
    }
}
