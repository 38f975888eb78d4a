/*
 * Reads the account saved in CredentialStore and reports whether its pieces are present, treating
 * null and empty strings alike as missing. getFormattedNai hands the stored prefix, user name and
 * domain, with the auth format from ConfigManager, to NaiBuilder to produce the account's NAI.
 */
package app.util;

import android.content.Context;

import app.connect.Credentials;
import app.connectivity.profile.ConfigManager;
import app.connectivity.profile.CredentialStore;
import app.connectivity.util.NaiBuilder;

/**
 * Checks and reads of the account's saved credentials (CredentialStore).
 */
public final class CredentialUtils
{
    private CredentialUtils()
    {
    }

    /** A user name and a password are saved. */
    public static boolean areCredentialsSet(Context context)
    {
        CredentialStore store = CredentialStore.getInstance(context);
        return !StringUtils.isNullOrEmpty(store.getUserName()) && !StringUtils.isNullOrEmpty(store.getPassword());
    }

    public static boolean areCredentialsSet(Context context, Credentials credentials)
    {
        // Null credentials count as not set instead of throwing.
        return credentials != null && !StringUtils.isNullOrEmpty(credentials.getUsername())
                && !StringUtils.isNullOrEmpty(credentials.getPassword());
    }

    /** The text carries a realm: "@" followed by something. */
    public static boolean isDomainPresent(String text)
    {
        if (text == null)
            return false;
        int at = text.indexOf('@');
        // Only the first '@' counts, and at least one character must follow it: "user@" gives
        // false, "@realm" gives true, and null gives false.
        return at >= 0 && at < text.length() - 1;
    }

    public static boolean isDomainOrPrefixSet(Context context)
    {
        CredentialStore store = CredentialStore.getInstance(context);
        // Either value alone is enough; both null or empty gives false.
        return !StringUtils.isNullOrEmpty(store.getDomain()) || !StringUtils.isNullOrEmpty(store.getPrefix());
    }

    public static String getPrefix(Context context)
    {
        return CredentialStore.getInstance(context).getPrefix();
    }

    public static String getAuthFormat(Context context)
    {
        return ConfigManager.getInstance(context).getAuthFormat("");
    }

    /** The NAI of the saved account in the profile's auth format. */
    public static String getFormattedNai(Context context)
    {
        // Each value is read from the store at call time, so the NAI reflects the account as
        // currently saved.
        CredentialStore store = CredentialStore.getInstance(context);
        NaiBuilder builder = new NaiBuilder();
        builder.setAuthFormat(getAuthFormat(context));
        builder.setCustomerPrefix(store.getPrefix());
        builder.setUserName(store.getUserName());
        builder.setDomain(store.getDomain());
        return builder.naiString(ConfigManager.getInstance(context));
    }
}
