/*
 * Waits after a failed periodic service check. On entry it points the network's redirection URL at
 * the last used auth service's airline portal API when that URL parses, broadcasts
 * PERIODIC_SERVICE_CHECK, and subscribes to Themis status results on the event bus. A timeout
 * posts a PreAmIonEvent with an extra true argument. A found Themis status for a network that does
 * not support authentication posts a PreAmIonEvent without it.
 */
package com.sollevel.conn.states;

import app.connect.ConnectionManager;
import app.wifi.connection.WifiNetwork;
import app.core.connect.payload.ServiceCheckPayload;
import app.connectivity.bus.EventBus;
import app.core.model.ConnectionStatus;
import inflight.policy.ApiCategory;
import inflight.policy.AuthService;
import app.events.EventSubscriber;

import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.events.OMFindThemisStatusResultEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;

import okhttp3.HttpUrl;

/**
 * Simple state that is used when the result of a periodic ServiceCheck
 * fails
 */
public class ServiceWaitState extends BaseConnectionState
{
    /**
     * Non-null only between onEnter and onExit. onExit treats null as nothing to unsubscribe.
     */
    private ThemisStatusSubscriber themisStatusListener = null;

    /**
     *
     * @param machine the connection context
     */
    public ServiceWaitState( ConnectionManager machine)
    {
            super("ServiceWaitState", machine);
    }

    private void logNetworkProperties()
    {

        ServiceCheckPayload payload = (ServiceCheckPayload) super.getPayload();
        StateMachineEvent event = new PreAmIonEvent(payload.getConnectionMode(), (WifiNetwork) payload.getNetwork());
        event.setAccumulator(super.getAccumulator());
        super.postEvent(event);
    }

    @Override
    public void onEnter()
    {
        ServiceCheckPayload payload = (ServiceCheckPayload) super.getPayload();
        AuthService authService = payload.getLastUsedAuthService();
        WifiNetwork network = (WifiNetwork) payload.getNetwork();

        if(authService != null) {
            AuthService.Api automatedPortal = authService.getApi(ApiCategory.AirlinePortal);
            // HttpUrl.parse returns null for text that is not a valid http or https URL, so a
            // malformed portal URL leaves the redirection URL unchanged.
            if(automatedPortal != null && HttpUrl.parse(automatedPortal.url) != null) {
                network.setRedirectionUrl(automatedPortal.url);
            }
        }
        this.broadcastConnectionEvent(ConnectionStatus.PERIODIC_SERVICE_CHECK, network, 0, payload.getExtras());

        // subscribe to findThemis status result
        themisStatusListener = new ThemisStatusSubscriber();
        EventBus.getInstance().subscribe(OMFindThemisStatusResultEvent.class, themisStatusListener);

    }

    @Override
    public void onExit()
    {
        super.onExit();

        if (themisStatusListener != null) {
            EventBus.getInstance().unsubscribe(themisStatusListener);
            themisStatusListener = null;
        }
    }

    @Override
    public void onTimeout()
    {
        ServiceCheckPayload payload = (ServiceCheckPayload) super.getPayload();
        // The extra true argument is the only difference from the event that a Themis result posts
        // through logNetworkProperties.
        StateMachineEvent event = new PreAmIonEvent(payload.getConnectionMode(), (WifiNetwork) payload.getNetwork(), true);
        event.setAccumulator(super.getAccumulator());
        super.postEvent(event);
    }

    /**
     * The network checked here is the one from the event, while the posted event uses the
     * payload's network. Networks that support authentication keep waiting. The instanceof check
     * guards the cast inside logNetworkProperties.
     */
    private void handleNonIpassNetwork(WifiNetwork wifiNetwork) {
        if (wifiNetwork.supportsAuthentication() == false) {
            ConnectionLog.info("ServiceWaitState", "Moving to AmIon state as Themis says network non ipass");
            Object payload = super.getPayload();
            if (payload instanceof ServiceCheckPayload) {
                logNetworkProperties();
            }
        }
    }

    private class ThemisStatusSubscriber extends EventSubscriber<OMFindThemisStatusResultEvent> {
        @Override
        public void onEvent(OMFindThemisStatusResultEvent event) {
            // Events without a found status are ignored.
            if (event.isThemisStatusFound()) {
                handleNonIpassNetwork(event.getNetwork());
            }
        }
    }
}
