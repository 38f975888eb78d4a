package com.sollevel.auth.fhis;

import com.sollevel.auth.AuthNotification;

/**
 * Result of an FHIS login: 17050 when the AmIOn test passed after the portal form was sent,
 * otherwise the FHIS failure code.
 */
public class FHISAuthNotification extends AuthNotification
{
	public FHISAuthNotification(int responseCode)
	{
		super(responseCode);
	}
}
