/*
 * Holds Themis's answer for one network: public fields for the network and its quality, a list of
 * access records, and a verdict that starts at use, so canUse is true until setKronosState changes
 * it.
 */
package app.dns;

import app.dns.kronos.KronosState;

import java.util.ArrayList;

/** What Themis answered about one queried network. */
public class NetworkResult {
    /** Where the result came from. */
    public enum ThemisDataSource {
        DNS
    }

    public final ThemisDataSource source;
    public String ssid;
    public final ArrayList<String> bssids = new ArrayList<String>();
    public int minSignalStrength;
    /**
     * Null until assigned.
     */
    public QoeMetrics qoe;
    /**
     * The getter returns this list itself, not a copy, so records are added to it in place; it
     * starts empty.
     */
    private final ArrayList<NetworkRecord> themisNetworksResponse = new ArrayList<NetworkRecord>();
    private KronosState kronosState = KronosState.use;
    /**
     * Zero until setProfileRestricted is called.
     */
    private int profileRestricted;
    private boolean mobile;

    /**
     * The source is fixed here; every other field can change later.
     */
    public NetworkResult(ThemisDataSource source) {
        this.source = source;
    }

    public ArrayList<NetworkRecord> getThemisNetworksResponse() {
        return themisNetworksResponse;
    }

    public KronosState getKronosState() {
        return kronosState;
    }

    public void setKronosState(KronosState kronosState) {
        this.kronosState = kronosState;
    }

    /** Whether the verdict allows using this network. */
    public boolean canUse() {
        return kronosState == KronosState.use;
    }

    public int getProfileRestricted() {
        return profileRestricted;
    }

    public void setProfileRestricted(int profileRestricted) {
        this.profileRestricted = profileRestricted;
    }

    public boolean isMobile() {
        return mobile;
    }

    public void setIsMobile(boolean mobile) {
        this.mobile = mobile;
    }
}
