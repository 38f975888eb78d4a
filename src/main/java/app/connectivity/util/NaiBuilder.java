package app.connectivity.util;

import app.connectivity.profile.ConfigManager;

/**
 * Builds the NAI (login name) of a hotspot login from the account's auth format. The format's
 * tokens are %a (customer prefix), %u (user name) and %d (domain); without a format of its own the
 * profile's Accounts format is used (default "%a%u@%d"). With iSEEL the encrypted user name stands for %u. With the
 * network's USID enabled the unique session id goes in front, as "usid/"; the provider's prefix
 * and suffix wrap the whole name. Missing parts count as empty.
 */
public class NaiBuilder
{
    private static final String DEFAULT_FORMAT = "%a%u@%d";

    private String authFormat;
    private boolean networkUsidEnabled;
    private String uniqueSid;
    private String customerPrefix;
    private String userName;
    private String eccUserName;
    private String domain;
    private String providerPrefix;
    private String providerSuffix;
    private boolean iseelEnabled;

    public void setAuthFormat(String authFormat)
    {
        this.authFormat = authFormat;
    }

    public void setNetworkUSIDEnabled(boolean enabled)
    {
        networkUsidEnabled = enabled;
    }

    public void setUniqueSID(String usid)
    {
        uniqueSid = usid;
    }

    public void setCustomerPrefix(String prefix)
    {
        customerPrefix = prefix;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public void setEccUserName(String eccUserName)
    {
        this.eccUserName = eccUserName;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    public void setProviderPrefix(String prefix)
    {
        providerPrefix = prefix;
    }

    public void setProviderSuffix(String suffix)
    {
        providerSuffix = suffix;
    }

    public void setiSEELEnabled(boolean enabled)
    {
        iseelEnabled = enabled;
    }

    /** A dynamic password changes the password only; the NAI keeps its form. */
    public void setDynPasswordAuthEnabled(boolean enabled)
    {
    }

    /** The NAI that the auth format gives for the account's parts (the EAP formats' identities). */
    public static String naiString(ConfigManager configManager, String authFormat, boolean iseel, boolean dynPassword,
            String usid, String customerPrefix, String userName, String domain, String eccUserName,
            String providerPrefix, String providerSuffix, boolean usidEnabled)
    {
        NaiBuilder builder = new NaiBuilder();
        builder.setAuthFormat(authFormat);
        builder.setNetworkUSIDEnabled(usidEnabled);
        builder.setUniqueSID(usid);
        builder.setCustomerPrefix(customerPrefix);
        builder.setUserName(userName);
        builder.setEccUserName(eccUserName);
        builder.setDomain(domain);
        builder.setProviderPrefix(providerPrefix);
        builder.setProviderSuffix(providerSuffix);
        builder.setiSEELEnabled(iseel);
        builder.setDynPasswordAuthEnabled(dynPassword);
        return builder.naiString(configManager);
    }

    public String naiString(ConfigManager configManager)
    {
        String format = authFormat;
        if (isEmpty(format) && configManager != null)
            format = configManager.getAuthFormat("");
        if (isEmpty(format))
            format = DEFAULT_FORMAT;
        String user = (iseelEnabled && !isEmpty(eccUserName)) ? eccUserName : userName;
        String nai = format.replace("%a", text(customerPrefix)).replace("%u", text(user)).replace("%d", text(domain));
        if (networkUsidEnabled && !isEmpty(uniqueSid))
            nai = uniqueSid + "/" + nai;
        return text(providerPrefix) + nai + text(providerSuffix);
    }

    private static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    private static String text(String s)
    {
        return s == null ? "" : s;
    }
}
