package com.sollevel.auth.ixvirio;

import com.sollevel.auth.AuthNotification;

/**
 * The DS login waits for the user to accept the network's terms
 * (ConnectionManager.setNetworkTCAcceptance).
 */
public class NetworkTermsNotification extends AuthNotification
{
	public NetworkTermsNotification()
	{
		super(0);
	}
}
