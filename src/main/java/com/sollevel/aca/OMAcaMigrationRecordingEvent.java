package com.sollevel.aca;

import com.sollevel.events.OMEvent;

/**
 * One ACA request and its reply, for the activation records.
 */
public class OMAcaMigrationRecordingEvent extends OMEvent
{
    private final AcaRequestData requestData;

    public OMAcaMigrationRecordingEvent(AcaRequestData requestData)
    {
        this.requestData = requestData;
    }

    public AcaRequestData getRequestData()
    {
        return requestData;
    }
}
