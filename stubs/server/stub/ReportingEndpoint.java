package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the SDK's reporting services; everything posted is kept in {@link #stored}
 * (path, body), in arrival order.
 * <ul>
 * <li>{@code POST /sqm/connection}, {@code /sqm/client}: the SQM collector (the profile's
 * ServiceInterface SQMConnection/SQMClient URLs); 200 for a POST with a body.</li>
 * <li>{@code POST /ticket}: the log-ticket service (JSON ticket request): 201 with a ticketId and a
 * fileUpload (scheme http, url {@code <base>/ticket/upload/<ticketId>}, method PUT,
 * content-type application/zip).</li>
 * <li>{@code PUT|POST /ticket/upload/<ticketId>}: the log file of a ticket; 200.</li>
 * </ul>
 */
public class ReportingEndpoint implements StubEndpoint {

    public static final List<String[]> stored = Collections.synchronizedList(new ArrayList<>());
    private static final AtomicInteger tickets = new AtomicInteger();

    @Override
    public void register(StubServer server) {
        server.handle("/sqm/connection", this::store);
        server.handle("/sqm/client", this::store);
        server.handle("/ticket", ex -> ticket(server, ex));
        server.handle("/ticket/upload/", this::store);
    }

    private void store(HttpExchange ex) throws IOException {
        if ("GET".equals(ex.getRequestMethod())) {
            StubServer.send(ex, 405, "text/plain", "");
            return;
        }
        String body = StubServer.body(ex);
        if (body.isEmpty()) throw new IllegalArgumentException("empty record");
        stored.add(new String[] {ex.getRequestURI().getPath(), body});
        StubServer.send(ex, 200, "text/plain", "OK");
    }

    private void ticket(StubServer server, HttpExchange ex) throws IOException {
        String body = StubServer.body(ex);
        if (!"POST".equals(ex.getRequestMethod()) || !body.trim().startsWith("{"))
            throw new IllegalArgumentException("JSON ticket request expected");
        stored.add(new String[] {"/ticket", body});
        String id = "T" + tickets.incrementAndGet();
        Map<String, Object> upload = new LinkedHashMap<>();
        upload.put("scheme", "http");
        upload.put("url", server.baseUrl() + "/ticket/upload/" + id);
        upload.put("maxFileSize", 10L * 1024 * 1024);
        upload.put("expires", System.currentTimeMillis() / 1000 + 3600);
        upload.put("config", Map.of("method", "PUT", "headers", Map.of("content-type", "application/zip")));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ticketId", id);
        answer.put("createdAt", Long.toString(System.currentTimeMillis()));
        answer.put("fileUpload", upload);
        StubServer.json(ex, 201, answer);
    }
}
