/*
 * Carries the inputs of one AmIOn test. The URL list and retry flag are fixed at construction; the
 * auth service and the non-portal vicinity are set later by callers and stay null and 0.0 until
 * then.
 */
package app.core.connect.payload;

import java.util.List;

import app.connect.ConnectionState;
import app.core.model.ConnectionMode;
import app.core.util.AmIOnUrl;
import inflight.policy.AuthService;

/**
 * Payload of the AmIOn test: URLs to test, retry flag, auth service and test settings.
 */
public class ConnectionPayload extends PayloadBase {
    private final List<AmIOnUrl> amIOnUrlList;
    private final boolean retry;
    private AuthService authService;
    private double nonPortalVicinity;

    /**
     * The list is kept as given, not copied, so later changes by the caller show through
     * getAmIOnUrlList.
     */
    public ConnectionPayload(List<AmIOnUrl> amIOnUrlList, ConnectionMode connectionMode, ConnectionState network, boolean retry) {
        super(connectionMode, network);
        this.amIOnUrlList = amIOnUrlList;
        this.retry = retry;
    }

    public List<AmIOnUrl> getAmIOnUrlList() {
        return amIOnUrlList;
    }

    public boolean isRetry() {
        return retry;
    }

    public AuthService getAuthService() {
        return authService;
    }

    public void setAuthService(AuthService authService) {
        this.authService = authService;
    }

    public double getNonPortalVicinity() {
        return nonPortalVicinity;
    }

    public void setNonPortalVicinity(double nonPortalVicinity) {
        this.nonPortalVicinity = nonPortalVicinity;
    }
}
