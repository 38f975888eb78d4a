package app.connect;

import app.core.model.ConnectionState2;
import app.connectivity.model.NetworkType;

/**
 * Base class for connection states. It only contains the ConnectionState2 and NetworkType state for connection.
 */
public class ConnectionState
{
    /** The current network type being connected **/
    protected final NetworkType networkType;

    /**
     * Wall-clock milliseconds at construction, not an elapsed-realtime value.
     */
    protected long creationTime;

    /** the current connection state **/
    protected ConnectionState2 connectionStatus;

    /**
     * connectionStatus stays null until setConnectionStatus is called.
     */
    public ConnectionState(NetworkType networkType)
    {
        super();
        this.networkType = networkType;
        this.creationTime = System.currentTimeMillis();
    }

    /**
     * Get the current connection status
     * 
     * @return the current ConnectionState2
     */
    public ConnectionState2 getConnectionStatus()
    {
        return this.connectionStatus;
    }

    public long getCreationTime()
    {
        return this.creationTime;
    }

    public final NetworkType getNetworkType()
    {
        return this.networkType;
    }

    public void setConnectionStatus(ConnectionState2 connectionStatus)
    {
        this.connectionStatus = connectionStatus;
    }
}
