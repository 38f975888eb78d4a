/*
 * Carries one AcaMigrationManager.AcaResponseType, set once in the constructor, to subscribers of
 * ACA migration results; the getter returns it exactly as given, null included.
 */
package com.sollevel.events;

import com.sollevel.aca.AcaMigrationManager;

/** Final state of an ACA migration (e-mail verification) request. */
public class OMAcaMigrationResponseEvent extends OMEvent {
    private final AcaMigrationManager.AcaResponseType acaMigrationResponse;

    public OMAcaMigrationResponseEvent(AcaMigrationManager.AcaResponseType acaMigrationResponse) {
        this.acaMigrationResponse = acaMigrationResponse;
    }

    public AcaMigrationManager.AcaResponseType getAcaMigrationResponse() {
        return acaMigrationResponse;
    }
}
