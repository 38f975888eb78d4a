/*
 * State payload carrying an FHIS action id together with the FHIS data source it is looked up in;
 * both are fixed at construction.
 */
package com.sollevel.auth.fhis.payloads;

import com.sollevel.auth.fhis.data.FhisDataSource;
import com.sollevel.statemachine.State;

public class FhisActionPayload extends State
{
    private final String actionId;
    private final FhisDataSource fhisData;

    public FhisActionPayload(String actionId, FhisDataSource fhisData)
    {
        this.actionId = actionId;
        this.fhisData = fhisData;
    }

    public String getActionId()
    {
        return actionId;
    }

    public FhisDataSource getFhisData()
    {
        return fhisData;
    }
}
