package com.sollevel.demeter.records;

/** Builder base of the Demeter records; the time stamp defaults to the builder's creation. */
public class BaseRecordBuilder {
    long timestamp = System.currentTimeMillis();

    public BaseRecordBuilder addTimeStamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }
}
