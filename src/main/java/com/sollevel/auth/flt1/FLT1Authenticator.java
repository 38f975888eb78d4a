package com.sollevel.auth.flt1;

import android.content.Context;

import com.sollevel.auth.gis.GisAuthenticator;

/**
 * Inflight (FLT1) login: the GIS lookup and authenticate flow against the portal that the
 * inflight service's activation URLs lead to. The engine disconnects FLT1 networks directly, with
 * no logoff.
 */
public class FLT1Authenticator extends GisAuthenticator
{
	public FLT1Authenticator(Context context)
	{
		super(context, "FLT1Authenticator", "FLT1Authenticator");
	}

	@Override
	public String getOwnerName()
	{
		return "FLT1Authenticator";
	}
}
