package com.sollevel.auth.gis.events;

import com.sollevel.auth.gis.payload.LoginPayload;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Posts the credentials to the login URL found by the lookup. The owner fills the payload's
 * credentials before the authenticate state is entered.
 */
public class AuthenticateEvt extends StateMachineEvent
{
	public AuthenticateEvt(String amIOnUrl, String loginUrl, String abortLoginUrl, String[] tlsProtocols, boolean allowedInSecureLogin)
	{
		super("AuthenticateEvt");
		payload = new LoginPayload(amIOnUrl, loginUrl, abortLoginUrl, tlsProtocols, allowedInSecureLogin);
	}
}
