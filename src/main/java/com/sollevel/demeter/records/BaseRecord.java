package com.sollevel.demeter.records;

import org.json.JSONObject;

/** A Demeter record: a point in time (ms) and its data as JSON (time under "t"). */
public abstract class BaseRecord {
    protected long timestamp;

    protected BaseRecord(BaseRecordBuilder builder) {
        this.timestamp = builder.timestamp;
    }

    public abstract JSONObject getJSONObject();
}
