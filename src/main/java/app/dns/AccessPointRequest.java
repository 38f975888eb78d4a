package app.dns;

import java.util.ArrayList;
import java.util.List;

/** One network (SSID and the BSSIDs seen for it) asked about in a Themis AP query. */
public class AccessPointRequest {
    public final String ssid;
    public final ArrayList<String> bssids = new ArrayList<String>();

    public AccessPointRequest(String ssid, List<String> bssids) {
        this.ssid = ssid;
        this.bssids.addAll(bssids);
    }
}
