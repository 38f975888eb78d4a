package com.sollevel.auth.flt2;

import android.content.Context;

import com.sollevel.auth.gis.GisAuthenticator;

/**
 * Inflight (FLT2) login: the GIS flow, whose authenticate state reads the dynamic-password flag
 * from the Flt2Payload; logoff goes through the gateway's logoff URL like GIS.
 */
public class FLT2Authenticator extends GisAuthenticator
{
	public FLT2Authenticator(Context context)
	{
		super(context, "FLT2Authenticator", "FLT2Authenticator");
	}

	@Override
	public String getOwnerName()
	{
		return "FLT2Authenticator";
	}
}
