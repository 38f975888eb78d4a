package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for two more hotspot sign-in pages the SDK's logins talk to:
 * <ul>
 * <li>an FHIS2 portal under /portal/fhis2/ (the SDK's probe fills in and clicks through its pages):
 * {@code landing} (a form: email, terms checkbox, submit), {@code join?email=&terms=on} (200 "You are
 * online" and captive mode off; 400 and the form again when the email is empty or the terms box
 * unticked);</li>
 * <li>a DS gateway under /portal/ds/ (GIS messages; the SDK asks the user for the network's terms
 * before it logs in): {@code landing} (Redirect with LoginURL), {@code POST login} (form UserName,
 * Password: type 120 code 50 and captive mode off for an accepted account, code 100 for any
 * other), {@code logoff}.</li>
 * </ul>
 * Tests route the "am I online" check here with {@code server.setCaptivePortal("ds")}.
 * The accounts are the GIS gateway's (CaptivePortalEndpoint.accepts).
 */
public class HotspotPortalEndpoint implements StubEndpoint {

    @Override
    public void register(StubServer server) {
        server.handle("/portal/fhis2/landing", ex -> StubServer.send(ex, 200, "text/html", fhis2Form("")));
        server.handle("/portal/fhis2/join", ex -> {
            Map<String, List<String>> q = StubServer.query(ex);
            String email = StubServer.first(q, "email");
            if (email == null || !email.contains("@") || !"on".equals(StubServer.first(q, "terms"))) {
                StubServer.send(ex, 400, "text/html", fhis2Form("<p>Enter your email and tick the terms box.</p>"));
                return;
            }
            server.setCaptivePortal(false);
            StubServer.send(ex, 200, "text/html", "<html><body>You are online, " + email + ".</body></html>");
        });

        server.handle("/portal/ds/landing", ex -> StubServer.send(ex, 200, "text/html", CaptchaPortalEndpoint.redirect(server, "ds")));
        server.handle("/portal/ds/login", ex -> dsLogin(server, ex));
        server.handle("/portal/ds/logoff", ex -> StubServer.send(ex, 200, "text/html", CaptchaPortalEndpoint.wispr(
                "<LogoffReply><MessageType>130</MessageType><ResponseCode>150</ResponseCode></LogoffReply>")));
    }

    private static void dsLogin(StubServer server, HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) throw new IllegalArgumentException("POST only");
        Map<String, List<String>> form = StubServer.parseForm(StubServer.body(ex));
        boolean good = CaptivePortalEndpoint.accepts(StubServer.first(form, "UserName"), StubServer.first(form, "Password"));
        if (good) {
            server.setCaptivePortal(false);
        }
        StubServer.send(ex, 200, "text/html", CaptchaPortalEndpoint.wispr("<AuthenticationReply><MessageType>120</MessageType>"
                + "<ResponseCode>" + (good ? 50 : 100) + "</ResponseCode>"
                + (good ? "<LogoffURL>" + server.baseUrl() + "/portal/ds/logoff</LogoffURL>"
                        : "<ReplyMessage>Invalid user name or password</ReplyMessage>")
                + "</AuthenticationReply>"));
    }

    private static String fhis2Form(String note) {
        return "<html><head><title>Station Wi-Fi</title></head><body><h1>Free Wi-Fi</h1>" + note
                + "<form method=\"get\" action=\"/portal/fhis2/join\">"
                + "<input type=\"email\" name=\"email\" placeholder=\"Email\"/>"
                + "<input type=\"checkbox\" name=\"terms\"/> I accept the terms of use"
                + "<button type=\"submit\">Connect</button></form></body></html>";
    }
}
