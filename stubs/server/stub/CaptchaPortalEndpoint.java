package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the captcha hotspot gateways the SDK's GC and CG logins talk to (WISPr style
 * messages in an HTML comment, like the GIS gateway of CaptivePortalEndpoint). Each captcha is a
 * sum of two numbers drawn per login; {@code GET captcha?id=} shows it as a form, {@code POST
 * captcha} (form id, answer) accepts the right sum and shows the form again with an error for any
 * other answer.
 * <ul>
 * <li>GC under /portal/gc/: {@code landing} (Redirect, type 100 code 0, LoginURL), {@code POST login}
 * (form UserName, Password: type 120 code 201 with the captcha page as RedirectionURL and
 * {@code result?id=} as LoginResultsURL for an accepted account, code 100 for any other),
 * {@code result?id=} (type 140 code 201 with Captcha 140/201 while the captcha is unsolved, type
 * 140 code 50 with Captcha 140/50 and a LogoffURL once solved; the gateway is then online),
 * {@code logoff}.</li>
 * <li>CG under /portal/cg/: {@code landing} (type 200 code 201 with PreLoginURL = the captcha page,
 * PreLoginResultsURL = {@code result?id=}, PreLoginRetryLimit 3) until the captcha is solved, then
 * the Redirect with LoginURL (until a logoff); {@code result?id=} (type 201 code 201 with PreLoginRetryCount = wrong
 * answers so far, code 50 once solved); {@code POST login} as the GIS gateway (type 120 code 50
 * and online for an accepted account, code 100 for any other); {@code logoff}.</li>
 * </ul>
 * Tests route the "am I online" check to a gateway with
 * {@code server.setCaptivePortal("gc")}; a successful login turns captive mode off.
 * The accounts are the GIS gateway's (CaptivePortalEndpoint.accepts).
 */
public class CaptchaPortalEndpoint implements StubEndpoint {

    private static final class Captcha {
        final String gateway;
        final int a, b;
        int wrong;
        boolean solved;

        Captcha(String gateway, Random random) {
            this.gateway = gateway;
            a = 1 + random.nextInt(9);
            b = 1 + random.nextInt(9);
        }
    }

    private final Map<String, Captcha> captchas = new ConcurrentHashMap<>();
    private final Random random = new Random();

    @Override
    public void register(StubServer server) {
        server.handle("/portal/gc/landing", ex -> StubServer.send(ex, 200, "text/html", redirect(server, "gc")));
        server.handle("/portal/gc/login", ex -> {
            if (!goodLogin(ex)) {
                StubServer.send(ex, 200, "text/html", failed());
                return;
            }
            String id = newCaptcha("gc");
            StubServer.send(ex, 200, "text/html", wispr("<AuthenticationReply><MessageType>120</MessageType>"
                    + "<ResponseCode>201</ResponseCode><Delay>0</Delay>"
                    + "<RedirectionURL>" + server.baseUrl() + "/portal/gc/captcha?id=" + id + "</RedirectionURL>"
                    + "<LoginResultsURL>" + server.baseUrl() + "/portal/gc/result?id=" + id + "</LoginResultsURL>"
                    + "</AuthenticationReply>"));
        });
        server.handle("/portal/gc/result", ex -> {
            Captcha captcha = captcha(ex);
            if (captcha.solved) {
                server.setCaptivePortal(false);
            }
            String code = captcha.solved ? "50" : "201";
            StubServer.send(ex, 200, "text/html", wispr("<AuthenticationPollReply><MessageType>140</MessageType>"
                    + "<ResponseCode>" + code + "</ResponseCode><Delay>1</Delay>"
                    + "<Captcha><MessageType>140</MessageType><ResponseCode>" + code + "</ResponseCode></Captcha>"
                    + (captcha.solved ? "<LogoffURL>" + server.baseUrl() + "/portal/gc/logoff</LogoffURL>" : "")
                    + "</AuthenticationPollReply>"));
        });
        server.handle("/portal/gc/captcha", ex -> captchaPage(ex, "/portal/gc/captcha"));
        server.handle("/portal/gc/logoff", this::logoff);

        server.handle("/portal/cg/landing", ex -> {
            if (captchas.values().stream().anyMatch(c -> c.solved && c.gateway.equals("cg"))) {
                StubServer.send(ex, 200, "text/html", redirect(server, "cg"));
                return;
            }
            String id = newCaptcha("cg");
            StubServer.send(ex, 200, "text/html", wispr("<Redirect><MessageType>200</MessageType>"
                    + "<ResponseCode>201</ResponseCode>"
                    + "<PreLoginURL>" + server.baseUrl() + "/portal/cg/captcha?id=" + id + "</PreLoginURL>"
                    + "<PreLoginResultsURL>" + server.baseUrl() + "/portal/cg/result?id=" + id + "</PreLoginResultsURL>"
                    + "<PreLoginRetryLimit>3</PreLoginRetryLimit></Redirect>"));
        });
        server.handle("/portal/cg/result", ex -> {
            Captcha captcha = captcha(ex);
            StubServer.send(ex, 200, "text/html", wispr("<PreLoginReply><MessageType>201</MessageType>"
                    + "<ResponseCode>" + (captcha.solved ? 50 : 201) + "</ResponseCode><Delay>1</Delay>"
                    + "<PreLoginRetryCount>" + captcha.wrong + "</PreLoginRetryCount></PreLoginReply>"));
        });
        server.handle("/portal/cg/captcha", ex -> captchaPage(ex, "/portal/cg/captcha"));
        server.handle("/portal/cg/login", ex -> {
            if (!goodLogin(ex)) {
                StubServer.send(ex, 200, "text/html", failed());
                return;
            }
            server.setCaptivePortal(false);
            StubServer.send(ex, 200, "text/html", wispr("<AuthenticationReply><MessageType>120</MessageType>"
                    + "<ResponseCode>50</ResponseCode>"
                    + "<LogoffURL>" + server.baseUrl() + "/portal/cg/logoff</LogoffURL></AuthenticationReply>"));
        });
        server.handle("/portal/cg/logoff", this::logoff);
    }

    private String newCaptcha(String gateway) {
        String id = Integer.toString(1000 + random.nextInt(9000)) + captchas.size();
        captchas.put(id, new Captcha(gateway, random));
        return id;
    }

    private Captcha captcha(HttpExchange ex) {
        Captcha captcha = captchas.get(String.valueOf(StubServer.first(StubServer.query(ex), "id")));
        if (captcha == null) throw new IllegalArgumentException("unknown captcha id");
        return captcha;
    }

    /** GET: the captcha form; POST id, answer: the right sum solves it, any other answer is refused. */
    private void captchaPage(HttpExchange ex, String path) throws IOException {
        boolean post = "POST".equals(ex.getRequestMethod());
        Map<String, List<String>> params = post ? StubServer.parseForm(StubServer.body(ex)) : StubServer.query(ex);
        String id = StubServer.first(params, "id");
        Captcha captcha = captchas.get(String.valueOf(id));
        if (captcha == null) throw new IllegalArgumentException("unknown captcha id");
        String note = "";
        if (post) {
            if (String.valueOf(captcha.a + captcha.b).equals(StubServer.first(params, "answer"))) {
                captcha.solved = true;
                StubServer.send(ex, 200, "text/html", "<html><body>Thank you, you may go online.</body></html>");
                return;
            }
            captcha.wrong++;
            note = "<p class=\"error\">Wrong answer, try again.</p>";
        }
        StubServer.send(ex, post ? 403 : 200, "text/html", "<html><head><title>Are you human?</title></head><body>" + note
                + "<form method=\"post\" action=\"" + path + "\"><input type=\"hidden\" name=\"id\" value=\"" + id + "\"/>"
                + "<label>What is " + captcha.a + " + " + captcha.b + "?</label><input name=\"answer\"/>"
                + "<input type=\"submit\" value=\"Go\"/></form></body></html>");
    }

    private static boolean goodLogin(HttpExchange ex) {
        if (!"POST".equals(ex.getRequestMethod())) throw new IllegalArgumentException("POST only");
        Map<String, List<String>> form = StubServer.parseForm(StubServer.body(ex));
        return CaptivePortalEndpoint.accepts(StubServer.first(form, "UserName"), StubServer.first(form, "Password"));
    }

    /** Ends the session: the captchas are forgotten, so the next login asks again. */
    private void logoff(HttpExchange ex) throws IOException {
        captchas.clear();
        StubServer.send(ex, 200, "text/html", wispr(
                "<LogoffReply><MessageType>130</MessageType><ResponseCode>150</ResponseCode></LogoffReply>"));
    }

    private static String failed() {
        return wispr("<AuthenticationReply><MessageType>120</MessageType><ResponseCode>100</ResponseCode>"
                + "<ReplyMessage>Invalid user name or password</ReplyMessage></AuthenticationReply>");
    }

    /** The gateway's Redirect message (type 100, code 0) with the login URL of the gateway under /portal/name/. */
    static String redirect(StubServer server, String name) {
        return wispr("<Redirect><AccessProcedure>1.0</AccessProcedure><AccessLocation>stub-" + name + "</AccessLocation>"
                + "<LocationName>Stub " + name.toUpperCase() + " Hotspot</LocationName>"
                + "<LoginURL>" + server.baseUrl() + "/portal/" + name + "/login</LoginURL>"
                + "<AbortLoginURL>" + server.baseUrl() + "/portal/" + name + "/abort</AbortLoginURL>"
                + "<MessageType>100</MessageType><ResponseCode>0</ResponseCode></Redirect>");
    }

    /** A gateway page carrying the message in an HTML comment, as WISPr gateways do. */
    static String wispr(String message) {
        return "<html><head><title>Hotspot</title></head><body>Hotspot gateway<!--\n"
                + "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<WISPAccessGatewayParam "
                + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" + message
                + "</WISPAccessGatewayParam>\n--></body></html>";
    }
}
