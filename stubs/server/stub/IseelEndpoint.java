package stub;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Stand-in for the iSEEL verification service (the profile's ServiceInterface ISEELVerification URL):
 * {@code POST /iseel/verify} with {@code <authenticationRequest><credentials><nai>, <password>} (CDATA)
 * answers {@code <authenticationResponse><responseCode>}: 50 when the NAI, its user part decoded,
 * names an account of data/accounts.json that is not suspended and the decoded password is its
 * password; else 3 (no such account, or not iSEEL encoded), 4 (wrong password) or 5 (suspended).
 * The encoding undone is the SpapEncryptor stand-in's: URL-safe Base64 of "slot:ts:value".
 */
public class IseelEndpoint implements StubEndpoint {

    @Override
    public void register(StubServer server) {
        server.handle("/iseel/verify", ex -> {
            if (!"POST".equals(ex.getRequestMethod())) throw new IllegalArgumentException("POST only");
            Document request;
            try {
                request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(StubServer.body(ex).getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new IllegalArgumentException("not an authenticationRequest", e);
            }
            String nai = text(request, "nai"), password = text(request, "password");
            StubServer.send(ex, 200, "application/xml", "<authenticationResponse><responseCode>"
                    + code(nai, password) + "</responseCode></authenticationResponse>");
        });
    }

    private static String text(Document request, String name) {
        if (request.getElementsByTagName(name).getLength() == 0) throw new IllegalArgumentException(name + " missing");
        return request.getElementsByTagName(name).item(0).getTextContent();
    }

    /** The check's answer for an iSEEL NAI and password. */
    static int code(String nai, String password) {
        int at = nai.lastIndexOf('@');
        String user = decode(nai.substring(nai.indexOf('/') + 1, at < 0 ? nai.length() : at));
        StubData.Account account = user == null ? null : CaptivePortalEndpoint.account(user + (at < 0 ? "" : nai.substring(at)));
        if (account == null) return 3;
        if (!account.password.equals(decode(password))) return 4;
        return account.suspended ? 5 : 50;
    }

    /** The value of the stand-in's encoding, null when the text is not one. */
    private static String decode(String text) {
        try {
            String[] parts = new String(Base64.getUrlDecoder().decode(text), StandardCharsets.UTF_8).split(":", 3);
            return parts.length == 3 ? parts[2] : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
