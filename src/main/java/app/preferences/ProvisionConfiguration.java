/*
 * applyCredentials fills each value the caller did not supply from the CredentialStore, checks the
 * merged set, and writes it only when every check passes. The checks run in this order: username
 * length, password, domain, then prefix. The first failure returns its INCOMPATIBLE result and
 * leaves the store unchanged.
 */
package app.preferences;

import app.connectivity.profile.AccountsParser;
import app.connectivity.profile.ConfigManager;
import app.connectivity.profile.CredentialStore;
import app.util.Logger2;

/**
 * Credential and auto-connect values supplied for provisioning, validated against the account rules of the profile
 * before they are stored.
 */
public class ProvisionConfiguration {

    /**
     * A null in any of these four fields means the value was not supplied; an empty string counts
     * as supplied.
     */
    String prefix = null;
    String username = null;
    String domain = null;
    String password = null;
    boolean autoConnect;
    /**
     * Tells an omitted auto-connect flag apart from a supplied false; autoConnect is read only
     * when this is true.
     */
    boolean hasAutoConnect;

    public ProvisionConfiguration(String prefix, String username, String domain, String password, boolean hasAutoConnect,
            boolean autoConnect) {
        this.prefix = prefix;
        this.username = username;
        this.domain = domain;
        this.password = password;
        this.hasAutoConnect = hasAutoConnect;
        this.autoConnect = autoConnect;
    }

    private static final String LOG_TAG = "OM.Configuration";

    private boolean hasDomain() {
        return domain != null;
    }

    private boolean hasPassword() {
        return password != null;
    }

    private boolean hasPrefix() {
        return prefix != null;
    }

    private boolean hasUsername() {
        return username != null;
    }

    /**
     * A null username passes. A 100-character name passes and a 101-character one fails.
     */
    private boolean validateUsername() {
        final int USERNAME_LEN = 100;
        if (hasUsername() && username.length() > USERNAME_LEN) {
            Logger2.e(LOG_TAG, String.format("INCOMPATIBLE_USERNAME - username is >= %d characters", USERNAME_LEN));
            return false;
        }
        return true;
    }

    /**
     * An auto-connect flag counts as supplied even when its value is false.
     */
    boolean hasAnyCredential() {
        return prefix != null || username != null || domain != null || password != null || hasAutoConnect;
    }

    @Override
    public String toString() {

        String pwd = password != null ? "*" : "null";

        // An omitted flag prints as an empty value, unlike a supplied false.
        String ac = hasAutoConnect ? (autoConnect ? "true" : "false" ) : "";

        return String.format("username=%s domain=%s password=%s autoconnect=%s", username, domain, pwd,
                ac);
    }

    /**
     * A null or empty password passes without further checks. A non-empty one fails above 64
     * characters (64 passes, 65 fails) or when the profile forbids caching it.
     */
    private boolean validatePassword(ConfigManager configManager) {
        if (hasPassword() && password.length() > 0) {
            final int PASSWORD_LEN = 64;

            if (password.length() > PASSWORD_LEN) {
                Logger2.e(LOG_TAG, String.format("INCOMPATIBLE_PASSWORD - specified password is >= %d characters",
                        PASSWORD_LEN));
                return false;
            }

            if (!configManager.getAccounts().allowEditCache()) {
                Logger2.e(LOG_TAG, String.format("INCOMPATIBLE_PASSWORD - not allowed to save"));
                return false;
            }
        }

        return true;
    }

    /**
     * The prefix is checked only when the profile forbids changes, the merged prefix is non-empty
     * and the caller supplied one; a prefix taken from the store is never checked. Example: with a
     * profile prefix "ab", "AB" passes and "cd" fails.
     */
    private boolean validatePrefix(ConfigManager configManager, String prefixString) {
        AccountsParser accounts = configManager.getAccounts();

        // If modification is not allowed, check against the present
        // prefix
        if (!accounts.allowModifyPrefix() && prefixString.length() > 0 && hasPrefix()) {
            // is new prefix same as profile prefix
            if (accounts.getPrefix().compareToIgnoreCase(prefixString) != 0) {
                Logger2.e(LOG_TAG, "INCOMPATIBLE_PREFIX - prefix specified is not allowed");
                return false;
            }
        }

        return true;
    }

    /**
     * This check applies only when the profile forbids changes and the merged domain is non-empty.
     * With several allowed domains, a supplied domain must match one of them case-insensitively,
     * so "Y" passes against ["x", "y"]. Otherwise it is compared with the first entry. A domain
     * taken from the store is not rejected.
     */
    private boolean validateDomain(ConfigManager configManager, String domainString) {
        AccountsParser accounts = configManager.getAccounts();

        // If modification is not allowed, check against the present
        // domain
        if (!accounts.allowModifyDomain() && domainString.length() > 0) {
            if (accounts.getDomainList().size() > 1) {
                boolean foundDomain = false;
                for (String domainEntry : accounts.getDomainList()) {
                    if (domainEntry.compareToIgnoreCase(domainString) == 0) {
                        foundDomain = true;
                    }
                }
                if (hasDomain() && (foundDomain == false)) {
                    Logger2.e(LOG_TAG, "INCOMPATIBLE_DOMAIN - domain specified is not allowed");
                    return false;
                }

            } else if (hasDomain() && accounts.getDomainList().get(0).compareToIgnoreCase(domainString) != 0) {
                Logger2.e(LOG_TAG, "INCOMPATIBLE_DOMAIN - domain specified is not allowed");
                return false;
            }

        }

        return true;
    }

    /**
     * Validation uses the caller's raw username and password, but the domain and prefix are
     * validated only after they are merged with the stored values.
     */
    ProvisionStatus.Result applyCredentials(ConfigManager configManager, CredentialStore store) {
        if (!validateUsername()) {
            return ProvisionStatus.Result.INCOMPATIBLE_USERNAME;
        }

        if (!validatePassword(configManager)) {
            return ProvisionStatus.Result.INCOMPATIBLE_PASSWORD;
        }

        AccountsParser accounts = configManager.getAccounts();

        // set username
        String u = !hasUsername() ? store.getUserName() : username;

        // set password. if not allowed to save, then set password to ""
        String p = "";
        // A supplied password wins. Otherwise the stored password is kept only if the profile
        // allows caching, else it becomes "", so a stored password is cleared by the write below.
        if (hasPassword()) {
            p = password;
        } else if (accounts.allowEditCache()) {
            p = store.getPassword();
        }

        // set prefix
        String prefixString = !hasPrefix() ? store.getPrefix() : prefix;

        // set domain
        String d = !hasDomain() ? store.getDomain() : domain;

        if (!validateDomain(configManager, d)) {
            return ProvisionStatus.Result.INCOMPATIBLE_DOMAIN;
        }

        if (!validatePrefix(configManager, prefixString)) {
            return ProvisionStatus.Result.INCOMPATIBLE_PREFIX;
        }

        // Nothing is written until every check has passed.
        store.setPassword(p);
        store.setCredentials(prefixString, u, d, accounts.allowEditCache());

        // Auto-connect is stored only when it was supplied and the profile shows the option.
        if (hasAutoConnect && configManager.showAutoConnect()) {
            store.setAutoconnect(autoConnect);
        }

        return ProvisionStatus.Result.SUCCESS;
    }
}
