package app.core.connect.payload;

import java.util.ArrayList;

import app.connect.ConnectionState;
import app.core.model.ConnectionMode;
import app.core.util.AmIOnUrl;

/**
 * Payload of WalledGardenEvent: whether the network sits behind a captive portal, whether the
 * walled garden was found by a connectivity re-check, and the AmIOn entries for a later retry.
 */
public class WalledGardenPayload extends PayloadBase {
    private final boolean recheck;
    private boolean behindCaptivePortal;
    private ArrayList<AmIOnUrl> amIOnEntries;

    public WalledGardenPayload(boolean recheck, ConnectionMode connectionMode, ConnectionState network) {
        super(connectionMode, network);
        this.recheck = recheck;
    }

    public boolean isRecheck() {
        return recheck;
    }

    public boolean isBehindCaptivePortal() {
        return behindCaptivePortal;
    }

    public void setBehindCaptivePortal(boolean behindCaptivePortal) {
        this.behindCaptivePortal = behindCaptivePortal;
    }

    public ArrayList<AmIOnUrl> getAmIOnEntries() {
        return amIOnEntries;
    }

    public void setAmIOnEntries(ArrayList<AmIOnUrl> entries) {
        amIOnEntries = entries;
    }
}
