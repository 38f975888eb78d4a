/*
 * The constructor keeps none of its arguments; only the static unset value, -1, is held.
 */
package app.connectivity.profile;

public class ProfileSlot {
    ProfileSlot(ConnectionProfilerParser.ApplicationType after, int mobile, int wifiSlot, int wifiHotspotSlot,
            int wifiIntentSlot) {}

    static public int unset = -1;
}
