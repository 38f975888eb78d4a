/*
 * Carries a connection status code and a connection mode along with the network that is passed to
 * the ActiveNetworkHolder constructor. Both values are fixed at construction and read through
 * getters.
 */
package app.autoconnect;

public class ConnectionStatusEvent extends ActiveNetworkHolder {

    private final int statusCode;
    private final int mode;
    private final Object payload;

    protected ConnectionStatusEvent(Network2 network, int statusCode, int connectionMode, int arg2, Object obj) {
        super(network);
        this.statusCode = statusCode;
        this.mode = connectionMode;
        this.payload = obj;
    }

    public int getConnectionMode() {
        return this.mode;
    }


    public int getConnectionStatusCode() {
        return statusCode;
    }
}
