package stub;

import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the speed-test servers (profile ConnectionsProfiler: download server
 * {@code <base>/speedtest/}, upload server {@code <base>/speedtest/upload}).
 * GET {@code /speedtest/} answers a short "pong" (the latency probe); GET {@code /speedtest/<name>}
 * sends the bytes the resource name asks for ({@code download-1mb.bin} = 1048576,
 * {@code download-256k.bin} = 262144, or {@code ?size=N}); POST {@code /speedtest/upload} takes the
 * body and answers "OK".
 */
public class SpeedTestEndpoint implements StubEndpoint {
    private static final Pattern SIZE = Pattern.compile("(\\d+)\\s*(k|kb|m|mb|b)?\\.[a-z0-9]+$", Pattern.CASE_INSENSITIVE);

    @Override
    public void register(StubServer server) {
        server.handle("/speedtest/", ex -> {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            if ("POST".equals(ex.getRequestMethod())) {
                StubServer.send(ex, 200, "text/plain", "OK");   // StubServer has read the body
            } else if (name.isEmpty()) {
                StubServer.send(ex, 200, "text/plain", "pong");
            } else {
                sendBytes(ex, size(name, StubServer.first(StubServer.query(ex), "size")));
            }
        });
    }

    private static long size(String name, String sizeParam) {
        if (sizeParam != null) {
            return Long.parseLong(sizeParam);
        }
        Matcher m = SIZE.matcher(name);
        if (!m.find()) {
            throw new IllegalArgumentException("no size in " + name);
        }
        long n = Long.parseLong(m.group(1));
        String unit = m.group(2) == null ? "b" : m.group(2).toLowerCase();
        return unit.startsWith("m") ? n * 1024 * 1024 : unit.startsWith("k") ? n * 1024 : n;
    }

    private static void sendBytes(com.sun.net.httpserver.HttpExchange ex, long size) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, size);
        byte[] chunk = new byte[16 * 1024];
        try (OutputStream out = ex.getResponseBody()) {
            for (long left = size; left > 0; left -= chunk.length) {
                out.write(chunk, 0, (int) Math.min(chunk.length, left));
            }
        }
    }
}
