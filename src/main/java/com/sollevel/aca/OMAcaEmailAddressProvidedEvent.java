package com.sollevel.aca;

import com.sollevel.events.OMEvent;

/**
 * The user gave the email address the ACA server asked for.
 */
public class OMAcaEmailAddressProvidedEvent extends OMEvent
{
    private final String emailAddress;

    public OMAcaEmailAddressProvidedEvent(String emailAddress)
    {
        this.emailAddress = emailAddress;
    }

    public String getEmailAddress()
    {
        return emailAddress;
    }
}
