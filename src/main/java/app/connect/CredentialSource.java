package app.connect;

import android.content.Context;

import app.connectivity.profile.ConfigManager;
import app.connectivity.profile.CredentialStore;
import app.util.StringUtils;
import core.auth.Credential;

class CredentialSource {
    private Context context;
    private CredentialStore prefs;
    private Credential sourceOverride;

    /**
     * Initialize with android shared preferences as credential source.
     *
     * @param ctx a reference to Android app context.
     */
    CredentialSource(Context ctx) {
        this.context = ctx;
        this.prefs = CredentialStore.getInstance(ctx);
        this.sourceOverride = null;
    }

    /**
     * Initialize with override credential.
     *
     * @param ctx      a reference to Android app context.
     * @param override an a basic credential.
     */
    CredentialSource(Context ctx, Credential override) {
        this.context = ctx;
        this.prefs = null;
        this.sourceOverride = override;
    }

    /**
     * Resolves the encoded password.
     *
     * @param isAutoConnInitiated true if the connection is auto connect with remember password
     *                            false, raise exception if override is used.
     * @return resolved encoded password.
     */
    String resolvePassword(boolean isAutoConnInitiated) {
        String encPwd = null;

        // If generic credential passed, use it.
        if (this.sourceOverride != null) {
            encPwd = sourceOverride.getPassword();
        } else {
            // Get the encoded password from the credential store.
            encPwd = prefs.getPassword();

            // Clear password from the credential store if not required.
            if (isAutoConnInitiated == true && prefs.getRememberpwd() == false) {
                prefs.clearPassword();
            }
        }
        return encPwd;
    }

    /**
     * Resolve network password mode connection prefix.
     *
     * @return resolved connection prefix.
     */
    String resolvePrefix() {
        String connPrefix = null;
        // If generic credential passed, use it.
        if (this.sourceOverride != null) {
            connPrefix = sourceOverride.getPrefix();
        } else {
            connPrefix = prefs.getPrefix();
            if (StringUtils.isNullOrEmpty(connPrefix)) {
                connPrefix = ConfigManager.getInstance(this.context).getCustomerAuthPrefix();
            }
        }
        return connPrefix;
    }

    /**
     * Resolve user name for the connection.
     *
     * @return resolved user name for network connection.
     */
    String getUserName() {
        String userName = null;
        // If generic credential passed, use it.
        if (this.sourceOverride != null) {
            userName = sourceOverride.getUserName();
        } else {
            userName = prefs.getUserName();
        }
        return userName;
    }

    /**
     * Resolve domain for connection.
     *
     * @return resolved domain name for connection.
     */
    String getDomain() {
        String domain = null;

        // If generic credential passed, use it.
        if (this.sourceOverride != null) {
            domain = this.sourceOverride.getDomain();
        } else {
            domain = prefs.getDomain();
        }
        return domain;
    }

    public boolean isAutoConnectEnabled() {
        return ConfigManager.getInstance(context).isAutoConnect();
    }

    public Credentials getCredentials(boolean isAutoConnectInitiated) {
        if(this.sourceOverride != null) {
            return new Credentials(resolvePrefix(),
                    getUserName(),
                    resolvePassword(isAutoConnectInitiated),
                    getDomain(),
                    true);
        }
        return new Credentials(resolvePrefix(),
                getUserName(),
                resolvePassword(isAutoConnectInitiated),
                getDomain(),
                false);
    }
}
