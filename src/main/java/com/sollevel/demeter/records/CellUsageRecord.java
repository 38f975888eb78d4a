package com.sollevel.demeter.records;

import app.util.Logger2;

import com.sollevel.demeter.NetworkTrafficCounter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mobile-data bytes of one measuring period of the session's traffic counter: from its cell
 * counter's reset ("t") to its last update ("te").
 */
public class CellUsageRecord extends BaseRecord {
    private final long endTimeStamp, rx, tx;

    public CellUsageRecord(NetworkTrafficCounter counter) {
        super(new BaseRecordBuilder().addTimeStamp(counter.getCellStartTimeStamp()));
        endTimeStamp = counter.getCellEndTimeStamp();
        rx = counter.getCellRxCounter();
        tx = counter.getCellTxCounter();
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("t", timestamp);
            json.put("te", endTimeStamp);
            json.put("rx", rx);
            json.put("tx", tx);
        } catch (JSONException e) {
            Logger2.e("OM.CellUsageRecord", "JSONException:", e.getMessage());
        }
        return json;
    }
}
