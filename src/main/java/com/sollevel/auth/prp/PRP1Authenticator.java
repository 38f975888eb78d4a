package com.sollevel.auth.prp;

import android.content.Context;

import com.sollevel.auth.gc.GCAuthenticator;

/**
 * PRP1 login: the engine treats PRP1 like GC (both get the inflight flight-information API), so it
 * runs the GC flow.
 */
public class PRP1Authenticator extends GCAuthenticator
{
	public PRP1Authenticator(Context context)
	{
		super(context);
	}

	@Override
	public String getOwnerName()
	{
		return "PRP1Authenticator";
	}
}
