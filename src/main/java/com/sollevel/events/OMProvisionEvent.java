package com.sollevel.events;

import app.preferences.ProvisionStatus;

/** A provisioning run reached a stage; startUp tells whether it ran at client start. */
public class OMProvisionEvent extends OMEvent {
    private final ProvisionStatus.OperationState operationState;
    private final ProvisionStatus.Result result;
    private final boolean startUp;

    public OMProvisionEvent(ProvisionStatus.OperationState operationState, ProvisionStatus.Result result,
            boolean startUp) {
        this.operationState = operationState;
        this.result = result;
        this.startUp = startUp;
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
}
