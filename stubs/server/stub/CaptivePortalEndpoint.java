package stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the hotspot sign-in services the SDK's login code talks to:
 * <ul>
 * <li>a GIS (WISPr style) gateway under /portal/gis/: {@code amion} (302 to {@code landing} until
 * logged in, then 200 with AMION-OK), {@code landing} (the gateway's Redirect message, type 100 /
 * code 0, with LoginURL and AbortLoginURL), {@code POST login} (form UserName, Password: type 120
 * code 50 with LogoffURL/RedirectionURL for an accepted account, code 100 for any other) and
 * {@code logoff} (type 130 code 150, logs the session out);</li>
 * <li>an FHIS portal under /portal/fhis/: {@code amion} (302 to {@code landing} until the terms
 * are accepted), {@code landing} (a form: email, accept, submit), {@code accept?email=&accept=yes}
 * (200 "Thank you" and online; 400 when the email is empty or the terms not accepted).</li>
 * <li>an open-access (OAA) server under /portal/oaa/: {@code POST auth} (JSON with realId and
 * password: {"status":"accept"} for an accepted account, {"status":"reject"} for any other) and
 * {@code POST stop} (session-stop record: {"status":"accept"} when it names a session);</li>
 * <li>the FHIS list of the profile's SQM service: {@code GET /sqm} answers data/fhis.json (SSID to
 * FHIS record), its action paths made URLs of this server.</li>
 * </ul>
 * StubServer's captive mode redirects to the {@code landing} page of the portal of one method; a
 * GIS login or FHIS accept there ends it. Accepted accounts (every gateway, OAA): the one of the system
 * properties {@code stub.portal.user} (default {@code gisuser@portal.example}) and
 * {@code stub.portal.password} (default {@code portal123}), and the travel accounts of
 * data/accounts.json that are not suspended, by their whole NAI (a prefix "x/" aside, realm included).
 */
public class CaptivePortalEndpoint implements StubEndpoint {
    public static final String ONLINE_TEXT = OnlineCheckEndpoint.ONLINE_TEXT;

    private volatile boolean gisLoggedIn;
    private volatile boolean fhisAccepted;

    @Override
    public void register(StubServer server) {
        server.handle("/portal/gis/amion", ex -> amIOn(server, ex, gisLoggedIn, "/portal/gis/landing"));
        server.handle("/portal/gis/landing", ex -> StubServer.send(ex, 200, "text/html", wispr(
                "<Redirect><AccessProcedure>1.0</AccessProcedure><AccessLocation>stub-location-1</AccessLocation>"
                        + "<LocationName>Stub Hotspot</LocationName>"
                        + "<LoginURL>" + server.baseUrl() + "/portal/gis/login</LoginURL>"
                        + "<AbortLoginURL>" + server.baseUrl() + "/portal/gis/abort</AbortLoginURL>"
                        + "<MessageType>100</MessageType><ResponseCode>0</ResponseCode></Redirect>")));
        server.handle("/portal/gis/login", ex -> gisLogin(server, ex));
        server.handle("/portal/gis/logoff", ex -> {
            gisLoggedIn = false;
            StubServer.send(ex, 200, "text/html", wispr(
                    "<LogoffReply><MessageType>130</MessageType><ResponseCode>150</ResponseCode></LogoffReply>"));
        });
        server.handle("/portal/fhis/amion", ex -> amIOn(server, ex, fhisAccepted, "/portal/fhis/landing"));
        server.handle("/portal/fhis/landing", ex -> StubServer.send(ex, 200, "text/html", fhisForm("")));
        server.handle("/portal/fhis/accept", ex -> {
            Map<String, List<String>> q = StubServer.query(ex);
            String email = StubServer.first(q, "email");
            if (email == null || email.isEmpty() || !"yes".equals(StubServer.first(q, "accept"))) {
                StubServer.send(ex, 400, "text/html", fhisForm("Please enter your email and accept the terms."));
                return;
            }
            fhisAccepted = true;
            server.setCaptivePortal(false);
            StubServer.send(ex, 200, "text/html", "<html><body>Thank you, " + email + ". You are online.</body></html>");
        });
        server.handle("/portal/oaa/auth", CaptivePortalEndpoint::oaaAuth);
        server.handle("/sqm", ex -> fhisList(server, ex));
        server.handle("/portal/oaa/stop", ex -> {
            Map<?, ?> req = StubServer.GSON.fromJson(StubServer.body(ex), Map.class);
            if (req == null || req.get("sessionId") == null) throw new IllegalArgumentException("sessionId missing");
            StubServer.json(ex, 200, Map.of("status", "accept"));
        });
    }

    private static void oaaAuth(HttpExchange ex) throws IOException {
        Map<?, ?> req = StubServer.GSON.fromJson(StubServer.body(ex), Map.class);
        boolean good = req != null && accepts(req.get("realId"), req.get("password"));
        StubServer.json(ex, 200, Map.of("status", good ? "accept" : "reject"));
    }

    /**
     * A gateway's check of a login: the whole NAI (a routing prefix "x/" aside, realm included) and
     * its password; an iSEEL NAI and password as the iSEEL verification service checks them.
     */
    static boolean accepts(Object user, Object password) {
        String nai = String.valueOf(user);
        nai = nai.substring(nai.indexOf('/') + 1);
        if (System.getProperty("stub.portal.user", "gisuser@portal.example").equals(nai)
                && System.getProperty("stub.portal.password", "portal123").equals(password)) {
            return true;
        }
        StubData.Account a = account(nai);
        return a != null ? !a.suspended && a.password.equals(password) : IseelEndpoint.code(nai, String.valueOf(password)) == 50;
    }

    /** The travel account of data/accounts.json that an NAI (no routing prefix) names; null for none. */
    static StubData.Account account(String nai) {
        for (StubData.Account a : StubData.ACCOUNTS) {
            if (a.username.equalsIgnoreCase(nai)) {
                return a;
            }
        }
        return null;
    }

    private static void fhisList(StubServer server, HttpExchange ex) throws IOException {
        JsonObject list;
        try (Reader in = Files.newBufferedReader(StubServer.dataFile("fhis.json").toPath())) {
            list = new JsonParser().parse(in).getAsJsonObject();
        }
        for (Map.Entry<String, JsonElement> record : list.entrySet()) {
            JsonObject actions = record.getValue().getAsJsonObject().getAsJsonObject("actions");
            for (Map.Entry<String, JsonElement> action : actions.entrySet()) {
                JsonObject a = action.getValue().getAsJsonObject();
                a.addProperty("action", server.baseUrl() + a.get("action").getAsString());
            }
        }
        StubServer.send(ex, 200, "application/json; charset=utf-8", list.toString());
    }

    private static void amIOn(StubServer server, HttpExchange ex, boolean online, String landing) throws IOException {
        if (online) {
            StubServer.send(ex, 200, "text/html", "<html><body>" + ONLINE_TEXT + "</body></html>");
        } else {
            ex.getResponseHeaders().set("Location", server.baseUrl() + landing);
            StubServer.send(ex, 302, "text/html", "<html><body>Sign in first</body></html>");
        }
    }

    private void gisLogin(StubServer server, HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            StubServer.send(ex, 405, "text/plain", "POST only");
            return;
        }
        Map<String, List<String>> form = StubServer.parseForm(StubServer.body(ex));
        if (accepts(StubServer.first(form, "UserName"), StubServer.first(form, "Password"))) {
            gisLoggedIn = true;
            server.setCaptivePortal(false);
            StubServer.send(ex, 200, "text/html", wispr("<AuthenticationReply><MessageType>120</MessageType>"
                    + "<ResponseCode>50</ResponseCode>"
                    + "<LogoffURL>" + server.baseUrl() + "/portal/gis/logoff</LogoffURL>"
                    + "<RedirectionURL>" + server.baseUrl() + "/portal/gis/welcome</RedirectionURL></AuthenticationReply>"));
        } else {
            StubServer.send(ex, 200, "text/html", wispr("<AuthenticationReply><MessageType>120</MessageType>"
                    + "<ResponseCode>100</ResponseCode><ReplyMessage>Invalid user name or password</ReplyMessage>"
                    + "</AuthenticationReply>"));
        }
    }

    /** A gateway page carrying the message in an HTML comment, as WISPr gateways do. */
    private static String wispr(String message) {
        return "<html><head><title>Hotspot</title></head><body>Hotspot gateway<!--\n"
                + "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<WISPAccessGatewayParam "
                + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" + message
                + "</WISPAccessGatewayParam>\n--></body></html>";
    }

    private static String fhisForm(String note) {
        return "<html><head><title>Cafe Hotspot</title></head><body><h1>Welcome to Cafe Hotspot</h1>" + note
                + "<form method=\"get\" action=\"/portal/fhis/accept\">"
                + "<input type=\"email\" name=\"email\"/>"
                + "<input type=\"checkbox\" name=\"accept\" value=\"yes\"/> I accept the terms"
                + "<input type=\"submit\" value=\"Go online\"/></form></body></html>";
    }
}
