package app.dns;

import android.content.Context;

import app.util.Logger2;

import com.pridevo.unifi.R;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * Sends one DNS TXT query over UDP and gives the TXT text of the answer (the Themis messages
 * travel as query names and TXT answers). The resolver is the SDK server host and port of the
 * settings (sdk_server_host, sdk_server_port), set by {@link #useSettings(Context)}.
 */
public class DnsClient {
    private static final String TAG = "OM.ThemisDns.DnsClient";
    private static final int TYPE_TXT = 16;
    private static volatile InetSocketAddress resolver;

    /** Points every client at the resolver the app's settings name. */
    public static void useSettings(Context context) {
        setResolver(new InetSocketAddress(context.getString(R.string.sdk_server_host),
                context.getResources().getInteger(R.integer.sdk_server_port)));
    }

    public static void setResolver(InetSocketAddress address) {
        resolver = address;
    }

    /**
     * Appends the answer's TXT strings to response. False on a timeout, an error code, an answer
     * to another query or no resolver.
     */
    public boolean sendDNSRequest(String name, int timeoutMs, StringBuilder response) {
        InetSocketAddress server = resolver;
        if (server == null) {
            Logger2.e(TAG, "no DNS resolver set");
            return false;
        }
        DatagramSocket socket = null;
        try {
            int id = new Random().nextInt(0x10000);
            byte[] query = buildQuery(id, name);
            socket = new DatagramSocket();
            socket.setSoTimeout(Math.max(1, timeoutMs));
            socket.send(new DatagramPacket(query, query.length, server));
            byte[] buffer = new byte[65535];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            return readTxtAnswer(ByteBuffer.wrap(buffer, 0, packet.getLength()), id, response);
        } catch (Exception e) {
            Logger2.e(TAG, "DNS query failed: ", e.getMessage());
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    private static byte[] buildQuery(int id, String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer header = ByteBuffer.allocate(12);
        header.putShort((short) id).putShort((short) 0x0100).putShort((short) 1);   // recursion desired, 1 question
        out.write(header.array(), 0, 12);
        for (String label : name.split("\\.")) {
            byte[] bytes = label.getBytes(StandardCharsets.US_ASCII);
            if (bytes.length == 0 || bytes.length > 63) {
                throw new IllegalArgumentException("bad label in " + name);
            }
            out.write(bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        out.write(0);
        out.write(new byte[] {0, TYPE_TXT, 0, 1}, 0, 4);   // TXT, class IN
        return out.toByteArray();
    }

    private static boolean readTxtAnswer(ByteBuffer in, int id, StringBuilder response) {
        int answerId = in.getShort() & 0xffff;
        int flags = in.getShort() & 0xffff;
        int questions = in.getShort() & 0xffff;
        int answers = in.getShort() & 0xffff;
        in.getInt();   // authority and additional counts
        if (answerId != id || (flags & 0x8000) == 0 || (flags & 0xf) != 0) {
            Logger2.w(TAG, "DNS answer rejected, rcode ", flags & 0xf);
            return false;
        }
        for (int i = 0; i < questions; i++) {
            skipName(in);
            in.getInt();
        }
        boolean found = false;
        for (int i = 0; i < answers; i++) {
            skipName(in);
            int type = in.getShort() & 0xffff;
            in.getShort();
            in.getInt();
            int length = in.getShort() & 0xffff;
            int end = in.position() + length;
            if (type == TYPE_TXT) {
                while (in.position() < end) {
                    byte[] text = new byte[in.get() & 0xff];
                    in.get(text);
                    response.append(new String(text, StandardCharsets.UTF_8));
                }
                found = true;
            }
            in.position(end);
        }
        return found;
    }

    private static void skipName(ByteBuffer in) {
        for (int length; (length = in.get() & 0xff) != 0; ) {
            if ((length & 0xc0) == 0xc0) {   // compression pointer ends the name
                in.get();
                return;
            }
            in.position(in.position() + length);
        }
    }
}
