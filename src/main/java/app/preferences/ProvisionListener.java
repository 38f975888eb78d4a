package app.preferences;

import app.events.EventRegistry;

import com.sollevel.events.OMProvisionEvent;

/** Base class for profile provisioning listeners */
public class ProvisionListener implements EventRegistry.Callback {
    protected EventRegistry eventBus = new EventRegistry();

    /**
     * True only for PROVISION_COMPLETED together with SUCCESS; any other pairing is false.
     */
    protected boolean isProvisionSuccessful(ProvisionManager.OperationState operationState,
            ProvisionManager.ProvisionResult result) {
        return (operationState == ProvisionManager.OperationState.PROVISION_COMPLETED &&
                result == ProvisionManager.ProvisionResult.SUCCESS);
    }
    
    /**
     * Does nothing; subclasses call it after their own handling.
     */
    @Override
    public void onProvisionCallback(OMProvisionEvent event) {        
    }
}
