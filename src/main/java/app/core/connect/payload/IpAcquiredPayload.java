/*
 * Carries the address the device got on a network together with its DHCP details. Both are fixed
 * when the payload is made, next to the mode and network held by the base payload.
 */
package app.core.connect.payload;

import app.connect.ConnectionState;
import app.core.model.ConnectionMode;
import app.wifi.connection.DhcpInfoData;

/**
 * Payload of IPAcquiredEvent: the client address and the DHCP details.
 */
public class IpAcquiredPayload extends PayloadBase {
    private final String clientIP;
    private final DhcpInfoData dhcp;

    public IpAcquiredPayload(ConnectionMode connectionMode, ConnectionState network, String clientIP, DhcpInfoData dhcp) {
        super(connectionMode, network);
        this.clientIP = clientIP;
        this.dhcp = dhcp;
    }

    public String getClientIP() {
        return clientIP;
    }

    public DhcpInfoData getDhcp() {
        return dhcp;
    }
}
