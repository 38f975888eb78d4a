package app.dns.cellular;

import app.dns.QoeMetrics;

import com.openmobile.themis.dns.JniHelper;

import org.json.JSONException;
import org.json.JSONObject;

/** What Themis answered about one cellular network: its quality of experience, when given. */
public class CellularResult {
    public final JniHelper.CellularNetwork cellularNetwork;
    public final QoeMetrics qoe;

    /** A malformed "qoe" throws, which rejects the whole response (as the processor expects). */
    public CellularResult(JniHelper.CellularNetwork cellularNetwork, JSONObject response) throws JSONException {
        this.cellularNetwork = cellularNetwork;
        this.qoe = response.isNull("qoe") ? null : QoeMetrics.loadJsonObject(response.getJSONObject("qoe"));
    }
}
