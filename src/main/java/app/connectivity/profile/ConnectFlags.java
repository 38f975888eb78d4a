/*
 * Two public, mutable flags: one for a forced connection and one for an automatic connection.
 */
package app.connectivity.profile;

public class ConnectFlags {
    public boolean forcedConnect;
    public boolean autoConnect;
}
