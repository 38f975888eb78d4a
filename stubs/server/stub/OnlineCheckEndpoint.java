package stub;

/**
 * Stand-in for the SDK's "am I online" servers and a captive portal's login page. Online:
 * GET /amion answers 200 with a body holding {@link #ONLINE_TEXT}, GET /generate_204 answers 204.
 * With {@link StubServer#setCaptivePortal(boolean)} on, StubServer redirects both (and every other
 * path) to /portal/login; posting that form turns the portal off again.
 */
public class OnlineCheckEndpoint implements StubEndpoint {
    /** The text the profile's am-I-on response setting must expect. */
    public static final String ONLINE_TEXT = "AMION-OK";

    @Override
    public void register(StubServer server) {
        server.handle("/amion", ex -> StubServer.send(ex, 200, "text/html",
                "<html><body>" + ONLINE_TEXT + "</body></html>"));
        server.handle("/generate_204", ex -> StubServer.send(ex, 204, "text/plain", ""));
        server.handle("/portal/login", ex -> {
            if ("POST".equals(ex.getRequestMethod())) {
                String user = StubServer.first(StubServer.parseForm(StubServer.body(ex)), "username");
                if (user == null || user.isEmpty()) {
                    StubServer.send(ex, 401, "text/html", "<html><body>Login failed</body></html>");
                    return;
                }
                server.setCaptivePortal(false);
                StubServer.send(ex, 200, "text/html", "<html><body>Welcome " + user + "</body></html>");
            } else {
                StubServer.send(ex, 200, "text/html", "<html><head><title>Hotspot login</title></head><body>"
                        + "<form method=\"post\" action=\"/portal/login\">"
                        + "<input name=\"username\"/><input name=\"password\" type=\"password\"/>"
                        + "<input type=\"submit\" value=\"Log in\"/></form></body></html>");
            }
        });
    }
}
