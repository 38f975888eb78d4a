package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Kronos (Themis) DNS service: a UDP DNS server on 127.0.0.1 at the same port
 * number as the HTTP server (the app's resolver setting is sdk_server_host:sdk_server_port). It
 * answers TXT queries named as the Themis stand-in library (stubs/java JniHelper) builds them:
 * "kx" (key exchange: a new caller id, a server key, ttml 5 minutes) and "ap" (access point query:
 * per network its answer from data/themis.json "networks", unknown networks get none, and per cell
 * its "cellular" answer; the batch verdict "act" is "accept" when any network is known, else
 * "ignore"; an unknown caller id gets {"err":"crypto"}). It stops when the HTTP server stops.
 */
public class ThemisDnsEndpoint implements StubEndpoint {
    private final Set<String> callers = ConcurrentHashMap.newKeySet();

    @Override
    public void register(StubServer server) {
        DatagramSocket socket;
        try {
            socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", server.port()));
            socket.setSoTimeout(500);
        } catch (IOException e) {
            System.err.println("Themis DNS stand-in not started: " + e);
            return;
        }
        Thread thread = new Thread(() -> serve(server, socket), "themis-dns");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(StubServer server, DatagramSocket socket) {
        byte[] buffer = new byte[4096];
        try (socket) {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    try {
                        server.port();   // throws once the HTTP server is stopped
                        continue;
                    } catch (RuntimeException stopped) {
                        return;
                    }
                }
                byte[] reply = answer(ByteBuffer.wrap(buffer, 0, packet.getLength()));
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            }
        } catch (IOException e) {
            System.err.println("Themis DNS stand-in ended: " + e);
        }
    }

    private byte[] answer(ByteBuffer in) {
        int id = in.getShort() & 0xffff;
        in.position(12);
        List<String> labels = new ArrayList<>();
        for (int n; (n = in.get() & 0xff) != 0; ) {
            byte[] label = new byte[n];
            in.get(label);
            labels.add(new String(label, StandardCharsets.US_ASCII));
        }
        int questionEnd = in.position() + 4;
        String text;
        int rcode = 0;
        try {
            text = respond(labels);
        } catch (RuntimeException e) {
            text = null;
            rcode = 3;   // NXDOMAIN: not a Themis message
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer header = ByteBuffer.allocate(12).putShort((short) id).putShort((short) (0x8180 | rcode))
                .putShort((short) 1).putShort((short) (text == null ? 0 : 1));
        out.write(header.array(), 0, 12);
        out.write(in.array(), 12, questionEnd - 12);   // the question, as asked
        if (text != null) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (int i = 0; i < bytes.length; i += 255) {
                int n = Math.min(255, bytes.length - i);
                data.write(n);
                data.write(bytes, i, n);
            }
            ByteBuffer record = ByteBuffer.allocate(12).putShort((short) 0xc00c).putShort((short) 16).putShort((short) 1)
                    .putInt(0).putShort((short) data.size());
            out.write(record.array(), 0, 12);
            out.write(data.toByteArray(), 0, data.size());
        }
        return out.toByteArray();
    }

    /** The TXT JSON for a query name <type>.<mid>.<caller id>.<count>.<hex labels>.<suffix>. */
    private String respond(List<String> labels) {
        String type = labels.get(0);
        int mid = Integer.parseInt(labels.get(1));
        String caller = labels.get(2);
        int count = Integer.parseInt(labels.get(3));
        String hex = String.join("", labels.subList(4, 4 + count));
        JsonObject reply = new JsonObject();
        reply.addProperty("mid", mid);
        if ("kx".equals(type)) {
            if (hex.length() != 264) {
                throw new IllegalArgumentException("key exchange needs X and Y of 66 bytes");
            }
            String id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            callers.add(id);
            ECPublicKey key = serverKey();
            reply.addProperty("id", id);
            reply.addProperty("cid", "1");
            reply.addProperty("kx", String.format("%0132x", key.getW().getAffineX()));
            reply.addProperty("ky", String.format("%0132x", key.getW().getAffineY()));
            reply.addProperty("ttml", 5);
        } else if ("ap".equals(type)) {
            if (!callers.contains(caller)) {
                reply.addProperty("err", "crypto");
                return reply.toString();
            }
            JsonObject query = new JsonParser().parse(
                    new String(HexFormat.of().parseHex(hex), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject table = table();
            JsonArray networks = new JsonArray();
            boolean anyKnown = false;
            for (var ap : query.getAsJsonArray("aps")) {
                JsonElement known = table.getAsJsonObject("networks").get(ap.getAsJsonObject().get("s").getAsString());
                anyKnown |= known != null;
                networks.add(known != null ? known : new JsonObject());
            }
            reply.addProperty("act", anyKnown ? "accept" : "ignore");
            reply.addProperty("ttml", 5);
            reply.add("networks", networks);
            JsonArray cns = new JsonArray();
            for (var ignored : query.getAsJsonArray("cns")) {
                cns.add(table.get("cellular"));
            }
            reply.add("cns", cns);
        } else {
            throw new IllegalArgumentException("unknown message type " + type);
        }
        return reply.toString();
    }

    /** The Themis table: SSID -> answer (t = access type, ps = predicted success %, pb = probe, qoe), and the cells' answer. */
    private static JsonObject table() {
        try (Reader in = Files.newBufferedReader(StubServer.dataFile("themis.json").toPath())) {
            return new JsonParser().parse(in).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ECPublicKey serverKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp521r1"));
            return (ECPublicKey) generator.generateKeyPair().getPublic();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
