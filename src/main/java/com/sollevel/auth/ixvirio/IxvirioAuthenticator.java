package com.sollevel.auth.ixvirio;

import android.content.Context;

import com.sollevel.auth.AuthParams;
import com.sollevel.auth.gis.GisAuthenticator;
import com.sollevel.jsonlog.connection.ConnectionLog;

/**
 * DS login: the GIS flow (the engine logs DS networks off like GIS), once the user has accepted
 * the network's terms (ConnectionManager.setNetworkTCAcceptance); login first asks for them.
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
		notifyConnectionManager(new NetworkTermsNotification());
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
