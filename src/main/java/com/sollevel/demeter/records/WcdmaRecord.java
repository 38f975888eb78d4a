package com.sollevel.demeter.records;

/** A registered WCDMA cell at a time: its identity and signal. */
public class WcdmaRecord extends KeyedRecord {
    private WcdmaRecord(Builder builder) {
        super(builder);
    }

    public static class Builder extends KeyedRecord.Builder {
        public WcdmaRecord build() {
            return new WcdmaRecord(this);
        }
    }
}
