package stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the SDK's sign-in services: the activation server (with its profile download), the
 * profile update service and the authorization server.
 * <ul>
 * <li>{@code POST /activation/activate}: the SDK's activation request (JSON, credentialsInfo.token =
 * a token handed out by {@code /api/travel/activate}, or that answer's whole JSON). A known token
 * answers 200 {@code status SUCCESS} with the account (principal), a client id and the profile to
 * download; an unknown one 401 {@code status INVALID_TOKEN}.</li>
 * <li>{@code GET /profile/download/profile.zip[?aca=yes|?profile=ID]}: the shipped profile (src/main/assets/profile
 * and res/raw/open_mobile_profile.xml as Profile.xml, {sdk_server} = this server) as a zip; with
 * aca=yes (the download of an account with "aca" in data/accounts.json) its Accounts.xml enables
 * ACA; with profile=ID (an account's "profile") it is profile ID, as the update below serves it.</li>
 * <li>{@code GET /profile/update?profileid=ID[.Vn]&pin=PIN}: the same profile under the id ID, the
 * files of data/profiles/ID (sub-folders kept, e.g. certs/) replacing or adding to the shipped ones,
 * when data/authorization.json assigns ID with that pin to an account; 404 unknown id, 403 wrong
 * pin.</li>
 * <li>{@code GET /authorization/check?profileid&username=NAI}: an authorizationResponse: Rejected for
 * an account not in data/authorization.json, else Authorized, with action switch to the account's
 * profile (and pin) when it differs from profileid.</li>
 * <li>{@code POST /ds/register}: a device-service registration outside an activation: status OK.</li>
 * <li>{@code POST /aid/feed}: the advertising-id feed; takes any record (see requests()).</li>
 * </ul>
 * The shipped profile is read from -Dstub.profile=DIR (default src/main under the working directory).
 */
public class ActivationEndpoint implements StubEndpoint {

    static final class Assignment {
        String username, profileId, pin;
    }

    private static List<Assignment> assignments() throws IOException {
        try (Reader in = Files.newBufferedReader(StubServer.dataFile("authorization.json").toPath())) {
            return StubServer.GSON.fromJson(in, new TypeToken<List<Assignment>>() {}.getType());
        }
    }

    @Override
    public void register(StubServer server) {
        server.handle("/activation/activate", ex -> activate(server, ex));
        server.handle("/profile/download/profile.zip", ex -> sendZip(ex, profileZip(server,
                StubServer.first(StubServer.query(ex), "profile"), "yes".equals(StubServer.first(StubServer.query(ex), "aca")))));
        server.handle("/profile/update", ex -> update(server, ex));
        server.handle("/authorization/check", this::authorize);
        server.handle("/ds/register", ex -> StubServer.json(ex, 200, Map.of("status", "OK", "errCode", 0)));
        server.handle("/aid/feed", ex -> StubServer.send(ex, "POST".equals(ex.getRequestMethod()) ? 200 : 405, "text/plain", ""));
    }

    private void activate(StubServer server, HttpExchange ex) throws IOException {
        JsonObject request = new JsonParser().parse(StubServer.body(ex)).getAsJsonObject();
        JsonElement info = request.get("credentialsInfo");
        String token = info == null || !info.getAsJsonObject().has("token") ? ""
                : info.getAsJsonObject().get("token").getAsString();
        if (token.startsWith("{")) {
            JsonElement inner = new JsonParser().parse(token).getAsJsonObject().get("token");
            token = inner == null ? "" : inner.getAsString();
        }
        String username = server.tokens.get(token);
        if (username == null) {
            StubServer.json(ex, 401, Map.of("status", "INVALID_TOKEN"));
            return;
        }
        String password = "";
        boolean aca = false;
        String profile = null;
        for (StubData.Account a : StubData.ACCOUNTS) {
            if (a.username.equals(username)) {
                password = a.password;
                aca = a.aca;
                profile = a.profile;
            }
        }
        int at = username.indexOf('@');
        Map<String, Object> principal = new LinkedHashMap<>();
        principal.put("userName", at < 0 ? username : username.substring(0, at));
        principal.put("domain", at < 0 ? "" : username.substring(at + 1));
        principal.put("prefix", "");
        principal.put("password", password);
        principal.put("activationEmail", username);
        Map<String, Object> resource = Map.of("url", server.baseUrl() + "/profile/download/profile.zip"
                + (aca ? "?aca=yes" : profile != null ? "?profile=" + profile : ""),
                "name", "Profile", "direction", "download", "signed", "false", "encrypted", "false",
                "compressed", "true");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "SUCCESS");
        answer.put("principal", principal);
        answer.put("clientInfo", Map.of("dialerId", Integer.toString(Math.abs(username.hashCode() % 100000) + 100000)));
        answer.put("profile", Map.of("profileId", profile != null ? profile : "LOCAL-1", "profileVersion", "1", "customerId", "1",
                "jobdata", Map.of("id", "1", "service", "activation", "resources", List.of(resource))));
        answer.put("dsRegisterResponse", Map.of("status", "OK", "errCode", 0));
        StubServer.json(ex, 200, answer);
    }

    private void update(StubServer server, HttpExchange ex) throws IOException {
        Map<String, List<String>> query = StubServer.query(ex);
        String id = String.valueOf(StubServer.first(query, "profileid"));
        int version = id.lastIndexOf(".V");
        if (version > 0) {
            id = id.substring(0, version);
        }
        for (Assignment a : assignments()) {
            if (a.profileId.equals(id)) {
                if (!a.pin.equals(String.valueOf(StubServer.first(query, "pin")))) {
                    StubServer.send(ex, 403, "text/plain", "wrong pin");
                } else {
                    sendZip(ex, profileZip(server, id, false));
                }
                return;
            }
        }
        StubServer.send(ex, 404, "text/plain", "unknown profile");
    }

    private void authorize(HttpExchange ex) throws IOException {
        Map<String, List<String>> query = StubServer.query(ex);
        String nai = String.valueOf(StubServer.first(query, "username"));
        String profileId = String.valueOf(StubServer.first(query, "profileid"));
        StringBuilder xml = new StringBuilder("<authorizationResponse>");
        Assignment account = null;
        for (Assignment a : assignments()) {
            if (nai.equals(a.username) || nai.endsWith("/" + a.username)) {
                account = a;
            }
        }
        if (account == null) {
            xml.append("<result>Rejected</result><reason>unknown account</reason>");
        } else {
            xml.append("<result>Authorized</result>");
            if (!account.profileId.equalsIgnoreCase(profileId)) {
                xml.append("<action>switch</action><profile><profileId>").append(account.profileId)
                        .append("</profileId><pin>").append(account.pin).append("</pin></profile>");
            }
        }
        StubServer.send(ex, 200, "text/xml", xml.append("</authorizationResponse>").toString());
    }

    /**
     * The shipped profile; with an id, the files of data/profiles/ID over it and its descriptor's id
     * attribute is that id; aca: Accounts.xml enables ACA.
     */
    private static byte[] profileZip(StubServer server, String id, boolean aca) throws IOException {
        File root = new File(System.getProperty("stub.profile", "src/main"));
        String host = server.baseUrl().substring("http://".length());
        Map<String, File> files = new TreeMap<>();
        collect(new File(root, "assets/profile"), "", files);
        if (id != null) {
            collect(new File(StubServer.dataFile("profiles"), id), "", files);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, File> file : files.entrySet()) {
                String text = read(file.getValue(), host);
                if (aca && file.getKey().equals("Accounts.xml")) {
                    text = text.replace("<Accounts>", "<Accounts>\n    <ACA Enabled=\"yes\"/>");
                }
                put(zip, file.getKey(), text);
            }
            String descriptor = read(new File(root, "res/raw/open_mobile_profile.xml"), host);
            if (id != null) {
                descriptor = descriptor.replaceFirst("<Profile id=\"[^\"]*\"", "<Profile id=\"" + id + "\"");
            }
            put(zip, "Profile.xml", descriptor);
        }
        return bytes.toByteArray();
    }

    /** The files under dir (at any depth), by their path below it. */
    private static void collect(File dir, String path, Map<String, File> files) {
        File[] children = dir.listFiles();
        for (File child : children == null ? new File[0] : children) {
            if (child.isDirectory()) {
                collect(child, path + child.getName() + "/", files);
            } else {
                files.put(path + child.getName(), child);
            }
        }
    }

    private static String read(File file, String host) throws IOException {
        return Files.readString(file.toPath(), StandardCharsets.UTF_8).replace("{sdk_server}", host);
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private static void sendZip(HttpExchange ex, byte[] zip) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        ex.sendResponseHeaders(200, zip.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(zip);
        }
    }
}
