package stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the SDK's ACA (auto credential assignment) server; accounts in data/accounts.json.
 * <ul>
 * <li>{@code POST /aca/migrate}: a migration request (JSON: username = the account's NAI, password,
 * guid, dialerid, ...). The account with that NAI and password answers 200 with a result:
 * {@code Deactivate_UserSuspended} for a suspended account, {@code NoAction} for
 * one without {@code "aca"}, else {@code Success} (status Active) with ACA credentials: credtype
 * ACAMigrated, the account's name and domain, activationemail = the account, a secret derived from
 * the account and the request's guid, a new authtoken, and the request's dialerid. Any other NAI or
 * password answers 401.</li>
 * <li>{@code POST /aca/reissue}: a credential reissue (JSON: emailaddress = the account); the same
 * answers for the account of that address, without a password check.</li>
 * </ul>
 */
public class AcaEndpoint implements StubEndpoint {

    @Override
    public void register(StubServer server) {
        server.handle("/aca/migrate", ex -> answer(ex, true));
        server.handle("/aca/reissue", ex -> answer(ex, false));
    }

    private static void answer(HttpExchange ex, boolean migrate) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            throw new IllegalArgumentException("POST with a JSON request expected");
        }
        JsonObject request = new JsonParser().parse(StubServer.body(ex)).getAsJsonObject();
        String name = string(request, migrate ? "username" : "emailaddress");
        StubData.Account account = null;
        for (StubData.Account a : StubData.ACCOUNTS) {
            if (a.username.equalsIgnoreCase(name) && (!migrate || a.password.equals(string(request, "password")))) {
                account = a;
            }
        }
        if (account == null) {
            StubServer.json(ex, 401, Map.of("result", "unknown account or wrong password"));
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        if (account.suspended) {
            answer.put("result", "Deactivate_UserSuspended");
        } else if (!account.aca) {
            answer.put("result", "NoAction");
        } else {
            int at = account.username.indexOf('@');
            Map<String, Object> credentials = new LinkedHashMap<>();
            credentials.put("prefix", "");
            credentials.put("username", account.username.substring(0, at));
            credentials.put("domain", account.username.substring(at + 1));
            credentials.put("credtype", "ACAMigrated");
            credentials.put("activationemail", account.username);
            credentials.put("secret", sha256(account.username + "|" + string(request, "guid")));
            credentials.put("authtoken", UUID.randomUUID().toString());
            answer.put("result", "Success");
            answer.put("status", "Active");
            answer.put("credentials", credentials);
            answer.put("dialerId", string(request, "dialerid"));
        }
        StubServer.json(ex, 200, answer);
    }

    private static String string(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
