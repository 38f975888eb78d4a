package app.connectivity.profile;

import records.RecordGroup;

public class ProfileSlot {
    /**
     * The constructor ignores all of its arguments and stores nothing.
     */
    ProfileSlot(RecordGroup after, int mobile, int wifiSlot, int wifiHotspotSlot,
            int wifiIntentSlot) {}

    static public int unset = -1;
}
