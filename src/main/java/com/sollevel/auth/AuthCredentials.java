package com.sollevel.auth;

import android.content.Context;

import app.connect.Credentials;
import app.core.model.AccessType;
import app.connectivity.profile.ConfigManager;
import app.connectivity.profile.CredentialStore;
import app.connectivity.profile.WifiNetworkRecord;
import app.connectivity.profile.eap.CredentialType;
import app.connectivity.profile.eap.InnerFormat;
import app.connectivity.profile.eap.InnerTunnelFormat;
import app.connectivity.util.NaiBuilder;
import app.util.StringUtils;

import com.openmobile.aca.AcaDynamicPasswordJni;
import com.openmobile.aca.AcaPasswordGenerator;
import com.openmobile.iSEEL.SpapEncryptor;
import com.sollevel.conn.util.AccessTypeUtil;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.ArrayList;
import java.util.Map;

/**
 * AuthCredentials defines credentials for a network.
 */
public class AuthCredentials
{

    // data fields

    private final WifiNetworkRecord nwRecord;
    private AccessType authMethod;
    private final String providerPrefix;
    private final String providerSuffix;
    private String authFormat = "";
    private CredentialSource credentialSource;
    private boolean networkUsidEnabled;
    private boolean themisProbe;
    private boolean themisUserProbe;
    private final boolean iseelEnabled;
    private boolean requiresNai = true;
    private final WifiNetworkRecord.PasswordMode passwordMode;

    // flag to indicate if this network map is enabled/disabled
    private boolean enabled = true;

    private static class CredentialSource
    {
        private String ssid;
        private InnerTunnelFormat sourceType;
        private InnerFormat sourceValue;
        CredentialSource( String ssid,
                          InnerTunnelFormat sourceType,
                          InnerFormat value)
        {
            this.ssid = ssid;
            this.sourceType = sourceType;
            this.sourceValue = value;
        }
    };

    // Constructors
    public AuthCredentials(boolean iSEEL_enabled, boolean networkUSID_enabled, String authFormat, WifiNetworkRecord.PasswordMode passwordMode)
    {
        nwRecord = null;
        authMethod = AccessType.Unknown;
        providerPrefix = "";
        providerSuffix = "";
        this.authFormat = authFormat;
        this.networkUsidEnabled = networkUSID_enabled;
        this.iseelEnabled = iSEEL_enabled;
        this.passwordMode = passwordMode;
        this.themisProbe = false;
    }
     public AuthCredentials(WifiNetworkRecord network)
    {
        requiresNai = false;
        nwRecord = network;
        authMethod = AccessTypeUtil.getAccessType(network.getAuthMethod());
        providerPrefix = "";
        providerSuffix = "";
        authFormat = "";
        this.networkUsidEnabled = false;
        iseelEnabled = false;
        this.passwordMode = nwRecord.getPasswordMode();
        this.themisProbe = false;
        this.themisUserProbe = false;
    }

    // extensible constructor
    public AuthCredentials(WifiNetworkRecord network, String providerName, String ssid, InnerTunnelFormat sourceType, InnerFormat value, String prefix, String suffix, boolean networkUSID_enabled)
    {
        nwRecord = network;
        authMethod = AccessTypeUtil.getAccessType(network.getAuthMethod());
        providerPrefix = prefix != null ? prefix : "";
        providerSuffix = suffix != null ? suffix : "";
        authFormat = providerName;
        credentialSource = new CredentialSource(ssid, sourceType, value);
        this.networkUsidEnabled = networkUSID_enabled;
        passwordMode = nwRecord.getPasswordMode();
        iseelEnabled = false;
        this.themisProbe = false;
        this.themisUserProbe = false;
    }

    public AuthCredentials(WifiNetworkRecord network, String authFormat, String prefix, String suffix, boolean networkUSID_enabled, boolean themisProbe, boolean themisUserProbe)
    {
        nwRecord = network;
        authMethod = AccessTypeUtil.getAccessType(network.getAuthMethod());
        providerPrefix = prefix != null ? prefix : "";
        providerSuffix = suffix != null ? suffix : "";
        this.authFormat = authFormat;
        this.networkUsidEnabled = networkUSID_enabled;
        iseelEnabled = nwRecord.isISEELEnabled();
        this.passwordMode = nwRecord.getPasswordMode();
        this.themisProbe = themisProbe;
        this.themisUserProbe = themisUserProbe;
    }

    /**
     * boolean to determine if this network credentials are enabled (yes) or disabled (no)
     *
     * @return if network credentials eligible for authentication use
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    public boolean isThemisProbe()
    {
        return themisProbe;
    }

    public boolean isThemisUserProbe() {return themisUserProbe; }

    /**
     * toString method which logs network auth method and user name
     *
     * @return string with auth method and user name
     */
    public String toString(Context context)
    {
        return authMethod.name() + "-\"" + buildPlaceholderNai(context) + "\"";
    }

    // override the auth type from the original record.
    public void setAuthMethod(AccessType authMethod)
    {
        this.authMethod = authMethod;
    }

    public void setAuthMethod(String format)
    {
        authFormat = format;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setNetworkUSIDEnabled(boolean enabled)
    {
        this.networkUsidEnabled = enabled;
    }

    public void setRequiresNAI(boolean required) { this.requiresNai = required; }

    public void setThemisProbe(boolean b)
    {
        themisProbe = b;
    }
    public void setThemisUserProbe(boolean b) { themisUserProbe = b; }

    /**
     * get the authorization credentials for this network map
     *
     * @param aca API for dynamic password generation
     * @param context     Android context
     * @param configManager app configuration
     * @param credStore   credential store
     * @param usid        a USID
     * @param slot        an ACA slot
     * @param ts          and ACA Timestamp
     * @param credentials primary credentials for the network
     * @param authOutput  output: authentication credentials
     * @param acaSecret   an ACA secret
     * @param acaNonce    an ACA nonce
     * @param acaBSSID    an ACA BSSID
     * @return whether the function succeeded in gathering auth credentials
     */
    public boolean getAuthCreds(AcaPasswordGenerator aca, Context context, ConfigManager configManager,
                                CredentialStore credStore, String usid, String slot, String ts,
                                Credentials credentials, Map<String, String> authOutput, String acaSecret, String acaNonce,
                                String acaBSSID)
    {
        return getAuthCreds(aca, context, configManager, credStore, usid, slot, ts, credentials, canDoISEELAuth(context), authOutput, acaSecret, acaNonce, acaBSSID);
    }

    public boolean canDoISEELAuth(Context context)
    {
        return iseelEnabled && IseelAccessHelper.getInstance(context).isISEELEnabled();
    }

    /**
     * Builds the NAI from the credential source when it defines an SSID, otherwise from the auth format.
     *
     * @return     the formed NAI
     */
    private String buildNai(Context context, ConfigManager configManager,
                             String usid,
                             Credentials creds,
                             boolean canDoISEEL,
                             String eccUsername,
                             boolean useDynPassword)
    {
        if ( null != credentialSource && !StringUtils.isNullOrEmpty(credentialSource.ssid))
            return buildNaiString(configManager, canDoISEEL, useDynPassword, usid, creds, eccUsername);
        else
            return buildNaiFromTemplate(configManager, canDoISEEL, useDynPassword, usid,
                                        creds.getCustomerPrefix(), creds.getUsername(),  creds.getDomain(), eccUsername, "", "");
    }

    private void applyAuthFormat(NaiBuilder naiBuilder) {

        if(null != credentialSource && null != credentialSource.sourceType)
        {
            String format = credentialSource.sourceType.getValue();
            if (!StringUtils.isNullOrEmpty(format))
                naiBuilder.setAuthFormat(format);
        }
    }

    private String buildNaiString(ConfigManager configManager,
                                  boolean iSEEL,
                                  boolean useDynPassword,
                                  String usid,
                                  Credentials creds,
                                  String eccUsername)
    {
        return credentialSource.sourceType.getNaiString(configManager, iSEEL, useDynPassword, usid,
                                                        creds.getCustomerPrefix(), creds.getUsername(), creds.getDomain(), eccUsername,
                                                        "", "", networkUsidEnabled );
    }

    /**
     * get the authorization credentials for this network map
     *
     * @param aca API for dynamic password generation
     * @param context     Android context
     * @param configManager app configuration
     * @param credStore   credential store
     * @param usid        a USID
     * @param slot        an ACA slot
     * @param ts          and ACA Timestamp
     * @param creds       primary credentials for the network
     * @param iSEEL       true is iSEEL auth can be performed
     * @param authOutput  output: authentication credentials
     * @param acaSecret   an ACA secret
     * @param acaNonce    an ACA nonce
     * @param acaBSSID    an ACA BSSID
     * @return whether the function succeeded in gathering auth credentials
     */
    public boolean getAuthCreds(AcaPasswordGenerator aca, Context context, ConfigManager configManager,
                                CredentialStore credStore, String usid, String slot, String ts,
                                Credentials creds, boolean iSEEL, Map<String, String> authOutput, String acaSecret, String acaNonce,
                                String acaBSSID)
    {
        if( creds != null )
        {
            String eccUsername = null;
            boolean success = false;
            boolean usePasswordAuth = false;

            ConnectionLog.i("OM.AuthRecord", "getAuthCreds for Network=", nwRecord == null ? "" : nwRecord.getSsid(),
                            ", iSEELEnabled=", iseelEnabled,
                            ", canDoISEELAuth=", iSEEL,
                            ", PasswordMode=", passwordMode);

            if (passwordMode == WifiNetworkRecord.PasswordMode.DynPwd)
            {
                usePasswordAuth = true;
                //Dynamic password
                authOutput.put("PASSWORD", getDynamicPassword(aca, configManager, credStore, context, ts, slot));
                ConnectionLog.i("OM.AuthRecord", "Dynamic password generated, client will do dynamic password authentication");
                success = true;
            }
            else if(iSEEL)
            {
                ArrayList<StringBuilder> encArgs = new ArrayList<>();
                success = encryptSpap(slot, ts, creds, encArgs, acaSecret, acaNonce, acaBSSID);
                if (success)
                {
                    eccUsername = encArgs.get(0).toString();
                    authOutput.put("PASSWORD", encArgs.get(1).toString());
                }

            }
            else
            {
                authOutput.put("PASSWORD", creds.getPassword());
                success = true;
            }

            if (success)
            {
                String nai =  authMethod == AccessType.X8021 ? buildNai(context, configManager, usid, creds, iSEEL, eccUsername, usePasswordAuth) : buildNaiFromTemplate(configManager, iSEEL, usePasswordAuth, usid, creds.getCustomerPrefix(), creds.getUsername(),  creds.getDomain(), eccUsername, providerPrefix, providerSuffix);

                authOutput.put("NAI", nai );
                String outerNai = buildDefinedNai(context, configManager, iSEEL, usePasswordAuth, usid, creds, eccUsername);
                if ( outerNai != null)
                    authOutput.put("OUTER_NAI", outerNai );
                else
                    authOutput.put("OUTER_NAI", nai );
            }
            else
                ConnectionLog.i("OM.AuthRecord", "Failed to form NAI");

            return success;
        }
        else
        {
            ConnectionLog.i("OM.AuthRecord", "No credentials to form NAI");
            return false;
        }
    }

    /**
     * get the specified authentication method for this network mapw
     *
     * @return the authentication method specified for this network map
     */
    public AccessType getAuthMethod()
    {
        return authMethod;
    }

    /**
     * gets the directory ID related to the network
     *
     * @return the network directory ID
     */
    public String getDirId()
    {
        return nwRecord.getDirectoryId();
    }

    /**
     * gets a dynamic password to authorize with devices using this feature
     *
     * @param aca        API for dynamic password generation
     * @param connMgr    app configuration
     * @param credStore  credential store
     * @param context    Android context
     * @param acaBSSID    an ACA BSSID
     * @param acaNonce    an ACA nonce
     * @return an authorization credential using device/user information and time of use
     */
    public String getDynamicPassword(AcaPasswordGenerator aca, ConfigManager connMgr, CredentialStore credStore, Context context,
                                     String acaBSSID, String acaNonce)
    {
        String acaSecret = credStore.getAcaSecret();
        String acaAuthToken = credStore.getAcaUserAuthToken();
        AcaDynamicPasswordJni.Platform platform = AcaDynamicPasswordJni.Platform.eANDROID;

        String prefix = CredentialStore.getInstance(context).getSessionIdentifierPrefix();

        final String tag = "OM.AuthRecord";
        if (!StringUtils.isNullOrEmpty(prefix) && prefix.equals("1M"))
        {
            String otpPassword = aca.getOTPPassword(acaAuthToken, acaSecret, platform.getValue(), acaBSSID, acaNonce);
            if (ConfigManager.getInstance(context).isBetaCustomer())
            {
                ConnectionLog.i(tag, "one-time password generated");
            }
            return otpPassword;
        }
        else
        {
            String dynamicPassword = aca.getDynamicPassword(acaAuthToken, acaSecret, platform.getValue(), acaBSSID, acaNonce);
            if (connMgr.isBetaCustomer())
            {
                ConnectionLog.i(tag, "dynamic password generated");
            }
            return dynamicPassword;
        }
    }

    public boolean getNetworkUSIDEnabled()
    {
        return networkUsidEnabled;
    }

    public WifiNetworkRecord.PasswordMode getNwPasswordMode()
    {
        return this.passwordMode;
    }

    public WifiNetworkRecord getNwRecord()
    {
        return nwRecord;
    }

    // --- private helpers ---

    private boolean encryptSpap(String slot, String ts, Credentials creds, ArrayList<StringBuilder> encArgs, String acaSecret, String acaNonce, String acaBSSID)
    {
        ArrayList<String> args = new ArrayList<String>();

        args.add(creds.getUsername());
        args.add(creds.getPassword());
        args.add(slot);
        args.add(ts);
        args.add(acaSecret);
        args.add(acaNonce);
        args.add(acaBSSID);

        StringBuilder sb1 = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();
        encArgs.add(sb1);
        encArgs.add(sb2);

        boolean success = ((Boolean) SpapEncryptor.SPAPEncrypt(args, encArgs)).booleanValue();

        if (success)
        {
            ConnectionLog.i("", "SPAP encryption Success");
        }
        else
        {
            ConnectionLog.e("", "SPAP encryption Failure");
        }

        return success;
    }

    /**
     * get the outer NAI defined by the credential source
     *
     * @param context     Android context
     * @param configManager app configuration
     * @param usid        a USID
     * @param creds       primary credentials for the network
     * @param iSEEL       true is iSEEL auth can be performed
     * @param encUsername encrypted UserName
     * @param useDynPwd   use dynamic password
     * @return the formed NAI
     */
    private String buildDefinedNai (Context context,
                                    ConfigManager configManager,
                                    boolean iSEEL,
                                    boolean useDynPwd,
                                    String usid,
                                    Credentials creds,
                                    String encUsername)
    {
        String naiString = null;

        if (null != credentialSource &&  null != credentialSource.sourceValue)
        {
            InnerFormat value = credentialSource.sourceValue;
            CredentialType type = value.getCredentialType();

            if ( type == CredentialType.USER_SPECIFIED)
                naiString = value.getValue();
            else if ( type == CredentialType.DEFINED_SOURCE )
            {

                if ( ! StringUtils.isNullOrEmpty(credentialSource.ssid) )
                {
                    ConnectionLog.i("OM.AuthRecord",  "account defined, must be campus network");
                    naiString = value.getNaiString( configManager, iSEEL, useDynPwd, usid, creds.getCustomerPrefix(), creds.getUsername(),
                                                    creds.getDomain(), encUsername, providerPrefix, providerSuffix,
                                                    networkUsidEnabled);
                }
                else
                    naiString = buildNaiFromTemplate(configManager, iSEEL, useDynPwd, usid,
                                                     creds.getCustomerPrefix(), creds.getUsername(),  creds.getDomain(), encUsername,
                                                     providerPrefix, providerSuffix);
            }
        }

        return naiString;
    }

    private String buildPlaceholderNai(Context context) {
        String naiString = buildNaiForContext(context, canDoISEELAuth(context),
                                              passwordMode == WifiNetworkRecord.PasswordMode.DynPwd,
                                              "##USID##",
                                              "##CUSTPREFIX##",
                                              "##USERNAME##",
                                              "##DOMAIN##",
                                              "##ISEELUNAME##");
        return naiString;
    }

    private String buildNaiForContext(Context context, boolean iSEEL, boolean useDynPwd, String usid, String cp, String un, String domain,
                                      String encUsername) {
        ConfigManager configManager = ConfigManager.getInstance(context);

        String naiString = buildNaiFromTemplate(configManager, iSEEL, useDynPwd, usid, cp,  un, domain, encUsername,
                                                providerPrefix, providerSuffix);
        return naiString;
    }

    private String buildNaiFromTemplate (ConfigManager configManager, boolean iSEEL, boolean useDynPwd,
                                         String usid, String cp, String un, String domain,
                                         String encUsername, String prefix, String suffix)
    {
        String naiString = "";
        if(requiresNai)
        {
            NaiBuilder naiBuilder = new NaiBuilder();
            if(!authFormat.isEmpty())
                naiBuilder.setAuthFormat(authFormat);
            else
                applyAuthFormat(naiBuilder);

            naiBuilder.setNetworkUSIDEnabled(networkUsidEnabled);
            naiBuilder.setUniqueSID(usid);
            naiBuilder.setCustomerPrefix(cp);
            naiBuilder.setUserName(un);
            naiBuilder.setEccUserName(encUsername);
            naiBuilder.setDomain(domain);
            naiBuilder.setProviderPrefix(prefix);
            naiBuilder.setProviderSuffix(suffix);
            naiBuilder.setiSEELEnabled(iSEEL);
            naiBuilder.setDynPasswordAuthEnabled(useDynPwd);

            naiString = naiBuilder.naiString(configManager);
        }
        return naiString;
    }
}
