/*
 * Immutable event carrying which ACA change happened, the request data behind it and a credential
 * type, all set once in the constructor.
 */
package com.sollevel.aca;

import app.core.model.CredentialType;

import com.sollevel.events.OMEvent;

/**
 * The ACA state of the client changed (migrated, reissued, deactivated, reverted to manual).
 */
public class OMAcaStateChangeEvent extends OMEvent
{
    /**
     * The five kinds of change this event can carry, one per instance.
     */
    public enum change_type
    {
        reverted_to_manual_assigned, aca_deactivated, aca_user_suspended_deactivated, aca_success, aca_reissue_success
    }

    /**
     * None of the three fields is checked in the constructor, so each may be null.
     */
    private final change_type changeType;
    private final AcaRequestData requestData;
    private final CredentialType credentialType;

    public OMAcaStateChangeEvent(change_type changeType, AcaRequestData requestData, CredentialType credentialType)
    {
        this.changeType = changeType;
        this.requestData = requestData;
        this.credentialType = credentialType;
    }

    public change_type getChangeType()
    {
        return changeType;
    }

    public AcaRequestData getRequestData()
    {
        return requestData;
    }

    public CredentialType getCredentialType()
    {
        return credentialType;
    }
}
