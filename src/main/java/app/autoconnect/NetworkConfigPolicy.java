package app.autoconnect;

/**
 * Determines whether a network configuration can be removed.
 */
public interface NetworkConfigPolicy {
    /**
     * @return true if the network configuration can be removed
     */
    boolean canRemoveNetworkConfig(String origin, String suffix);
}
