/*
 * Wraps an Android Network so transport available and lost events can carry it.
 */
package app.connect;

import android.net.Network;

public class TransportNetwork {
    private Network network;

    TransportNetwork(Network network) {
        this.network = network;
    }

    public Network getNetwork() {
        return this.network;
    }
}
