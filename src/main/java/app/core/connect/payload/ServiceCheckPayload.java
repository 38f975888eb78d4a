/*
 * Payload with one fixed field, the retry flag, plus fields that stay empty or zero unless set.
 * The short constructor leaves retryInterval at 0 and lastUsedAuthService and extras null. The
 * long constructor chains to it and then fills those three fields. The auth services and AmIOn
 * entries are set afterwards through setters.
 */
package app.core.connect.payload;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.connect.ConnectionState;
import app.core.model.ConnectionMode;
import app.core.util.AmIOnUrl;
import inflight.policy.AuthService;

/**
 * Payload of the pre-AmIOn service check and the service wait: the auth services to check, the
 * AmIOn entries, and after a failed check the service used, the failure and the retry interval.
 */
public class ServiceCheckPayload extends PayloadBase {
    private final boolean retry;
    /**
     * Starts as an empty list and is never null, so callers can iterate it without a null check.
     */
    private Collection<AuthService> authServices = new ArrayList<AuthService>();
    /**
     * Null until setAmIOnEntries is called.
     */
    private List<AmIOnUrl> amIOnEntries;
    private AuthService lastUsedAuthService;
    private Object extras;
    private int retryInterval;

    public ServiceCheckPayload(ConnectionMode connectionMode, ConnectionState network, boolean retry) {
        super(connectionMode, network);
        this.retry = retry;
    }

    public ServiceCheckPayload(ConnectionMode connectionMode, ConnectionState network, boolean retry,
                               int retryInterval, AuthService lastUsedAuthService, Object extras) {
        // Chaining first sets the final retry flag and the base fields, so only the optional
        // fields are assigned here.
        this(connectionMode, network, retry);
        this.retryInterval = retryInterval;
        this.lastUsedAuthService = lastUsedAuthService;
        this.extras = extras;
    }

    public boolean isRetry() {
        return retry;
    }

    public Collection<AuthService> getAuthServices() {
        return authServices;
    }

    public void setAuthServices(List<AuthService> services) {
        // A null list becomes a new empty list. Any other list is kept by reference, so later
        // changes the caller makes to it show through getAuthServices.
        authServices = (services != null) ? services : new ArrayList<AuthService>();
    }

    public List<AmIOnUrl> getAmIOnEntries() {
        return amIOnEntries;
    }

    public void setAmIOnEntries(ArrayList<AmIOnUrl> entries) {
        amIOnEntries = entries;
    }

    public AuthService getLastUsedAuthService() {
        return lastUsedAuthService;
    }

    public Object getExtras() {
        return extras;
    }

    public int getRetryInterval() {
        return retryInterval;
    }
}
