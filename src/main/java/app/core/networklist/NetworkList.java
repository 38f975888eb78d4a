package app.core.networklist;

import java.util.ArrayList;

import app.wifi.connection.WifiNetwork;

/**
 * The networks of one Wi-Fi scan: the active network (if any) and the other ("cold") networks
 * in range.
 */
public class NetworkList {

    private final ActiveNetworkInfo activeNetworkInfo;
    private final ArrayList<WifiNetwork> coldNetworks;

    public NetworkList(ActiveNetworkInfo activeNetworkInfo, ArrayList<WifiNetwork> coldNetworks) {
        this.activeNetworkInfo = activeNetworkInfo;
        this.coldNetworks = (coldNetworks != null) ? coldNetworks : new ArrayList<WifiNetwork>();
    }

    public ActiveNetworkInfo getActiveNetworkInfo() {
        return activeNetworkInfo;
    }

    public ArrayList<WifiNetwork> getColdNetworks() {
        return coldNetworks;
    }

    /** A new list holding the same networks, so later changes to this list's order do not show. */
    @Override
    public NetworkList clone() {
        return new NetworkList(activeNetworkInfo, new ArrayList<WifiNetwork>(coldNetworks));
    }
}
