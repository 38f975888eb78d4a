package app.connect;

import app.core.model.ConnectionStatus;
import app.connectivity.model.NetworkType;

/**
 * Base class for connection states. It only contains the ConnectionStatus and NetworkType state for connection.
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
    protected ConnectionStatus connectionStatus;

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
     * @return the current ConnectionStatus
     */
    public ConnectionStatus getConnectionStatus()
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

    public void setConnectionStatus(ConnectionStatus connectionStatus)
    {
        this.connectionStatus = connectionStatus;
    }
}
