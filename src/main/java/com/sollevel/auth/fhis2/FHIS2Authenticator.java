/*
 * Starts an FHIS2 login by opening the probe activity on the portal's entry URL, and the activity
 * then reports the result itself. The URL is the first AmIOn URL in the params, or the configured
 * AmIOn URL when the params or their list are null or empty. All other AuthController methods have
 * empty bodies, so credentials, timeouts, accumulators, TLS settings and logoff do not affect this
 * login.
 */
package com.sollevel.auth.fhis2;

import android.content.Context;
import android.content.Intent;

import app.connectivity.profile.ConfigManager;
import app.core.accumulator.Accumulator;
import app.core.util.AmIOnUrl;

import com.sollevel.auth.AuthController;
import com.sollevel.auth.AuthParams;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.ArrayList;

/**
 * FHIS2 login: the probe activity opens the portal (reached through the first AmIOn URL) and works
 * through its pages until the AmIOn test passes; it reports the result itself
 * (FHISAuthNotification in an OMAuthenticatorEvent).
 */
public class FHIS2Authenticator implements AuthController
{
    /**
     * Used both to read the configuration and to start the activity.
     */
    private final Context context;

    public FHIS2Authenticator(Context context)
    {
        this.context = context;
    }

    @Override
    public void login(AuthParams authParams)
    {
        ArrayList<AmIOnUrl> amIOnList = authParams == null ? null : authParams.getAmIOnList();
        String url = (amIOnList == null || amIOnList.isEmpty()) ? ConfigManager.getInstance(context).getAmIOnUrl()
                : amIOnList.get(0).getUrl();
        ConnectionLog.i("OM.FHIS2Authenticator", "starting FHIS2 probe at ", url);
        Intent intent = new Intent(context, FHIS2ProbeActivity.class);
        intent.putExtra(FHISProbeBaseActivity.EXTRA_URL, url);
        // NEW_TASK lets a context that is not an Activity start the activity. CLEAR_TOP makes a
        // repeated login reuse or replace a probe already in that task rather than stacking
        // another.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    public void initialize()
    {
    }

    @Override
    public void uninitialize()
    {
    }

    @Override
    public void logoff(String reason)
    {
    }

    @Override
    public void setUserCreds(String username, String password, boolean isSSOEnabled)
    {
    }

    @Override
    public void setSessionId(String sessionId)
    {
    }

    @Override
    public void setAuthTimeout(int secs)
    {
    }

    @Override
    public void setAllowedInSecureLogin(boolean allowed)
    {
    }

    @Override
    public void setAuthRetryEnabled(boolean enabled)
    {
    }

    @Override
    public void setAccumulator(Accumulator accumulator)
    {
    }

    @Override
    public void setConnectionFlowAccumulator(Accumulator connFlowAccumulator)
    {
    }

    @Override
    public void setTLSProtocols(String[] tlsProtocols)
    {
    }
}
