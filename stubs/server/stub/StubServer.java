package stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the outside servers the app and its SDK call (web API, heat-map server, route
 * lookups, "am I online" check, captive portal, ...): one small HTTP server on 127.0.0.1 that the
 * tests start in-process and the start command runs beside the app. Endpoints are classes in this
 * package implementing {@link StubEndpoint}; they are found and registered on start.
 */
public final class StubServer {
    public static final Gson GSON = new Gson();
    /** The body of the request this thread handles (an exchange's attributes are its context's, shared). */
    private static final ThreadLocal<String> BODY = new ThreadLocal<>();

    /** One logged request. */
    public record Request(String method, String path, String query, String body) {}

    private final Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    private final Map<String, Integer> alwaysFail = new ConcurrentHashMap<>();
    private final List<String> stalled = new CopyOnWriteArrayList<>();
    private final List<Request> log = new CopyOnWriteArrayList<>();
    /** Activation tokens handed out by travel/activate: token -> username. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** The landing page of the captive mode's portal; null when off. */
    private volatile String captivePortal = landing(System.getProperty("stub.captive"));
    private HttpServer server;
    private ExecutorService executor;

    /** Starts on 127.0.0.1:port (0 = any free port) with every endpoint of this package. */
    public StubServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::dispatch);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        for (StubEndpoint endpoint : findEndpoints()) {
            endpoint.register(this);
        }
        String fail = System.getProperty("stub.fail", "");   // e.g. /api/points:500,/api/versions:503
        for (String item : fail.split(",")) {
            int colon = item.lastIndexOf(':');
            if (colon > 0) {
                alwaysFail.put(item.substring(0, colon).trim(), Integer.parseInt(item.substring(colon + 1).trim()));
            }
        }
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Serves path exactly, or every path below it when path ends in "/". */
    public void handle(String path, HttpHandler handler) {
        handlers.put(path, handler);
    }

    /** The next request to path answers code with an empty body. */
    public void failNext(String path, int code) {
        failures.put(path, code);
    }

    /** Requests to path are read (and logged) but never answered, as a hung gateway's, until stop. */
    public void stall(String path) {
        stalled.add(path);
    }

    /** setCaptivePortal("gis") when on, else off. */
    public void setCaptivePortal(boolean on) {
        setCaptivePortal(on ? "gis" : null);
    }

    /**
     * Captive mode with the portal of a login method ("gis" or "fhis", see CaptivePortalEndpoint;
     * null = off): every request outside /portal/ is redirected to that portal's landing page until
     * a login there succeeds.
     */
    public void setCaptivePortal(String method) {
        captivePortal = landing(method);
    }

    public boolean isCaptivePortal() {
        return captivePortal != null;
    }

    private static String landing(String method) {
        return method == null || method.equals("false") ? null
                : "/portal/" + (method.equals("true") ? "gis" : method) + "/landing";
    }

    public List<Request> requests() {
        return new ArrayList<>(log);
    }

    public List<Request> requests(String path) {
        return log.stream().filter(r -> r.path().equals(path)).toList();
    }

    public void clearRequests() {
        log.clear();
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try (ex) {
            route(ex);
        }
    }

    private void route(HttpExchange ex) throws IOException {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            BODY.set(body);
            String path = ex.getRequestURI().getPath();
            log.add(new Request(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(), body));
            Integer fail = failures.remove(path);
            if (fail != null || (fail = alwaysFail.get(path)) != null) {
                send(ex, fail, "text/plain", "");
                return;
            }
            if (stalled.contains(path)) {
                try {
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException e) {   // stop
                    return;
                }
            }
            String portal = captivePortal;
            if (portal != null && !path.startsWith("/portal/")) {
                ex.getResponseHeaders().set("Location", baseUrl() + portal);
                send(ex, 302, "text/html", "<html><body><a href=\"" + portal + "\">Log in</a></body></html>");
                return;
            }
            HttpHandler handler = handlers.get(path);
            for (String prefix = path; handler == null && prefix.lastIndexOf('/') >= 0; ) {
                prefix = prefix.substring(0, prefix.lastIndexOf('/'));
                handler = handlers.get(prefix + "/");
            }
            if (handler == null) {
                send(ex, 404, "text/plain", "no stub endpoint for " + path);
            } else {
                handler.handle(ex);
            }
        } catch (IllegalArgumentException e) {   // a missing or malformed parameter
            send(ex, 400, "text/plain", String.valueOf(e));
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    // ---- helpers for endpoints ----

    public static String body(HttpExchange ex) {
        return BODY.get();
    }

    /** Query parameters (repeated names keep every value). */
    public static Map<String, List<String>> query(HttpExchange ex) {
        return parseForm(ex.getRequestURI().getRawQuery());
    }

    /** Parses a=1&b=2 (URL or form body). */
    public static Map<String, List<String>> parseForm(String raw) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return out;
    }

    public static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public static void json(HttpExchange ex, int code, Object value) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(value));
    }

    public static void send(HttpExchange ex, int code, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        boolean noBody = code == 204 || code == 304 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, noBody ? -1 : bytes.length);
        if (!noBody) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** The shipped data files: -Dstub.data=DIR, else stubs/server/data under the working directory. */
    public static File dataFile(String name) {
        return new File(System.getProperty("stub.data", "stubs/server/data"), name);
    }

    /** Every concrete StubEndpoint class compiled beside this one (by class name). */
    private static List<StubEndpoint> findEndpoints() {
        ClassLoader loader = StubServer.class.getClassLoader();
        URL self = loader.getResource("stub/StubServer.class");
        Map<String, StubEndpoint> found = new TreeMap<>();
        if (self == null || !"file".equals(self.getProtocol())) {
            return new ArrayList<>(found.values());
        }
        String[] names = new File(self.getPath().replace("%20", " ")).getParentFile().list();
        for (String file : names == null ? new String[0] : names) {
            if (!file.endsWith(".class") || file.contains("$")) {
                continue;
            }
            try {
                Class<?> type = Class.forName("stub." + file.substring(0, file.length() - 6), true, loader);
                if (StubEndpoint.class.isAssignableFrom(type) && !type.isInterface()
                        && !java.lang.reflect.Modifier.isAbstract(type.getModifiers())) {
                    found.put(type.getName(), (StubEndpoint) type.getDeclaredConstructor().newInstance());
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create stub endpoint " + file, e);
            }
        }
        return new ArrayList<>(found.values());
    }

    /** Runs on -Dstub.port (default 8089) until killed. */
    public static void main(String[] args) throws IOException {
        StubServer s = new StubServer().start(Integer.getInteger("stub.port", 8089));
        System.out.println("stub server on " + s.baseUrl() + " paths " + new TreeMap<>(s.handlers).keySet());
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
    }
}
