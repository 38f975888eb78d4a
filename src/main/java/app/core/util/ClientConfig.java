package app.core.util;

/**
 * Names the SDK's HTTP clients are created with, and the request tag and User-Agent of its own
 * requests.
 */
public final class ClientConfig
{
    /** Client name of the login and provisioning requests (ApacheHttpClient/ClientFactory). */
    public static final String RateSelector = "sdk.login";
    /** Client name of the requests to the SDK's servers (ACA). */
    public static final String serverUrl = "sdk.server";
    /** Tag of the AmIOn requests. */
    public static final String requestTag = "amion";
    public static final String USER_AGENT = "HotspotSDK/1.0";

    private ClientConfig()
    {
    }
}
