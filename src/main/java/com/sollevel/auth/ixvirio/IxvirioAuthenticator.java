package com.sollevel.auth.ixvirio;

import android.content.Context;

import com.sollevel.auth.AuthParams;
import com.sollevel.auth.gis.GisAuthenticator;
import com.sollevel.jsonlog.connection.ConnectionLog;

/**
 * DS login: the GIS flow (the engine logs DS networks off like GIS). When the user accepts the
 * network's terms (ConnectionManager.setNetworkTCAcceptance), the last login is tried again.
 */
public class IxvirioAuthenticator extends GisAuthenticator
{
	private static final String TAG = "OM.IxvirioAuthenticator";

	private AuthParams lastLoginParams;

	public IxvirioAuthenticator(Context context)
	{
		super(context, "IxvirioAuthenticator", "IxvirioAuthenticator");
	}

	@Override
	public void login(AuthParams authParams)
	{
		lastLoginParams = authParams;
		super.login(authParams);
	}

	public void setNetworkTCAcceptance()
	{
		ConnectionLog.i(TAG, "network terms accepted");
		if (lastLoginParams != null)
		{
			super.login(lastLoginParams);
		}
	}

	@Override
	public String getOwnerName()
	{
		return "IxvirioAuthenticator";
	}
}
