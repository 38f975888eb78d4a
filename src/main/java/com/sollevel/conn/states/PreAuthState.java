/*
 * Runs before login. It broadcasts PRE_AUTH, disables Themis probe auth records on the network for
 * automatic connections, then checks credentials. An OS-initiated connection to a network that
 * needs a username and password, with no credentials set and none from an API, posts a
 * WalledGardenEvent flagged as behind a captive portal. Every other case posts a
 * WaitForThemisStatusEvent that carries the AmIOn result forward.
 */
package com.sollevel.conn.states;

import app.connect.ConnectionManager;
import app.connect.Credentials;
import app.wifi.connection.WifiNetwork;
import app.core.connect.payload.PreAuthPayload;
import app.core.model.ConnectionMode;
import app.core.model.ConnectionStatus;
import app.util.CredentialUtils;

import com.sollevel.conn.events.WaitForThemisStatusEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * A state entered before login that checks the credentials
 * and decides whether to wait for the Themis status.
 */
public class PreAuthState extends BaseConnectionState
{
    public PreAuthState(ConnectionManager machine)
    {
        super("PreAuthState", machine);
    }

    private void postWalledGardenEvent(PreAuthPayload payload)
    {
        StateMachineEvent event = new WalledGardenEvent(payload.getConnectionMode(), (WifiNetwork) payload.getNetwork());
        event.setAccumulator(accumulator);
        ((WalledGardenEvent)event).setBehindCaptivePortal(true);
        super.postEvent(event);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        PreAuthPayload payload = (PreAuthPayload) super.getPayload();

        // Entry ends here without posting any event.
        if (payload == null)
        {
            //should not happen
            ConnectionLog.error(logTag, "received null payload - preauth failure");
            return;
        }

        WifiNetwork network = (WifiNetwork) payload.getNetwork();

        broadcastConnectionEvent(ConnectionStatus.PRE_AUTH, network);

        ConnectionMode connectionMode = payload.getConnectionMode();
        // Only AUTO_CONN changes the network here. OS_CONN and USER_CONN leave it unchanged.
        switch (connectionMode) {
            case AUTO_CONN:
                network.disableThemisProbeAuthRecords(true);
                break;
            case OS_CONN:
                break;
            case USER_CONN:
                break;
        }

        if (!checkCredentials(connectionMode, network, payload.getCredentials())) {
            // insufficient credentials. bailing out
            postWalledGardenEvent(payload);
            return;
        }
        else {
            StateMachineEvent event =
                    new WaitForThemisStatusEvent(payload.getConnectionMode(), network, payload.getAmIOnResult());

            event.setAccumulator(accumulator);
            super.postEvent(event);
        }
    }

    /**
     * Returns false only when all four conditions hold: OS_CONN mode, a network that needs a
     * username and password, credentials not set, and credentials not from an API. Example:
     * USER_CONN with no credentials still returns true. The credentials object is dereferenced
     * only when the first three conditions pass, so it must be non-null in that case.
     */
    private boolean checkCredentials(ConnectionMode connectionMode,
                                        WifiNetwork network, Credentials credentials) {

        if (connectionMode == ConnectionMode.OS_CONN &&
                network.requiresUsernamePassword() &&
                !CredentialUtils.areCredentialsSet(context, credentials) &&
                !credentials.isCredentialsFromAPI()) {
            ConnectionLog.error(logTag, "Will not proceed to Login as credentials are missing");
            return false;
        }
        return true;
    }

}
