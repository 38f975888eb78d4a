package com.sollevel.events;

import app.preferences.ProvisionStatus;

/**
 * A provisioning run reached a stage; startUp tells whether it ran at client start,
 * persistentWifiScan whether the new profile asks for Wi-Fi scanning to stay on.
 */
public class OMProvisionEvent extends OMEvent {
    private final ProvisionStatus.OperationState operationState;
    private final ProvisionStatus.Result result;
    private final boolean startUp;
    private final boolean persistentWifiScan;

    /** For senders whose profile does not ask for persistent Wi-Fi scanning. */
    public OMProvisionEvent(ProvisionStatus.OperationState operationState, ProvisionStatus.Result result,
            boolean startUp) {
        this(operationState, result, startUp, false);
    }

    public OMProvisionEvent(ProvisionStatus.OperationState operationState, ProvisionStatus.Result result,
            boolean startUp, boolean persistentWifiScan) {
        this.operationState = operationState;
        this.result = result;
        this.startUp = startUp;
        this.persistentWifiScan = persistentWifiScan;
    }

    public ProvisionStatus.OperationState getOperationState() {
        return operationState;
    }

    public ProvisionStatus.Result getResult() {
        return result;
    }

    public boolean isStartUp() {
        return startUp;
    }

    public boolean isPersistentWifiScan() {
        return persistentWifiScan;
    }
}
