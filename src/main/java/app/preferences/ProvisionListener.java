/*
 * Base for provision-event listeners: each subclass gets its own EventRegistry and a success test
 * that requires PROVISION_COMPLETED together with SUCCESS. The callback here does nothing, so
 * subclasses override it and call super.
 */
package app.preferences;

import app.events.EventRegistry;

import com.sollevel.events.OMProvisionEvent;

/** Base class for profile provisioning listeners */
public class ProvisionListener implements EventRegistry.Callback {
    protected EventRegistry eventBus = new EventRegistry();

    protected boolean isProvisionSuccessful(ProvisionStatus.OperationState operationState,
            ProvisionStatus.Result result) {
        return (operationState == ProvisionStatus.OperationState.PROVISION_COMPLETED &&
                result == ProvisionStatus.Result.SUCCESS);
    }
    
    @Override
    public void onProvisionCallback(OMProvisionEvent event) {        
    }
}
