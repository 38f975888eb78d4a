package app.core.policy;

/**
 * Redirect rules of the profile's policy: for which kind of request a network's HTTP redirects are
 * followed automatically (AuthServiceRegistry.isAutoRedirectEnabled).
 */
public final class RedirectPolicy {
    private RedirectPolicy() {
    }

    /**
     * The requests a redirect rule can apply to.
     */
    public enum RedirectType {
        AM_I_ON
    }
}
