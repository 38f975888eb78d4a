package app.network;

/**
 * Thrown by the SDK's public calls when the SDK cannot serve them (for example before
 * AppServices.initialize has run).
 */
public class ConnectionException extends Exception {

    public ConnectionException(String message) {
        super(message);
    }
}
