package stub;

/**
 * Stand-in for the SDK's "am I online" servers. Online: GET /amion answers 200 with a body holding
 * {@link #ONLINE_TEXT}, GET /generate_204 answers 204. With {@link StubServer#setCaptivePortal}
 * on, StubServer redirects both (and every other path) to the portal of CaptivePortalEndpoint.
 */
public class OnlineCheckEndpoint implements StubEndpoint {
    /** The text the profile's am-I-on response setting must expect. */
    public static final String ONLINE_TEXT = "AMION-OK";

    @Override
    public void register(StubServer server) {
        server.handle("/amion", ex -> StubServer.send(ex, 200, "text/html",
                "<html><body>" + ONLINE_TEXT + "</body></html>"));
        server.handle("/generate_204", ex -> StubServer.send(ex, 204, "text/plain", ""));
    }
}
