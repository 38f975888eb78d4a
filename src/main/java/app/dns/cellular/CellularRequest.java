package app.dns.cellular;

import com.openmobile.themis.dns.JniHelper;

/** One cellular network asked about in a Themis query. */
public class CellularRequest {
    private final JniHelper.CellularNetwork cellularNetwork;

    public CellularRequest(JniHelper.CellularNetwork cellularNetwork) {
        this.cellularNetwork = cellularNetwork;
    }

    public JniHelper.CellularNetwork getCellularNetwork() {
        return cellularNetwork;
    }
}
