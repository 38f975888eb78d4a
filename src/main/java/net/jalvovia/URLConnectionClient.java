package net.jalvovia;

/**
 * The HttpURLConnection flavour of the SDK's HTTP clients, handed out by ClientFactory. Its
 * ConnectionInfo describes the connection a HttpResponse2 came from.
 */
public class URLConnectionClient {

    /**
     * Describes one connection of this client; HttpResponse2 logs it.
     */
    public static class ConnectionInfo {
    }
}
