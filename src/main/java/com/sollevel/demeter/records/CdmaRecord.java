package com.sollevel.demeter.records;

/** A registered CDMA cell at a time: its identity and signal. */
public class CdmaRecord extends KeyedRecord {
    private CdmaRecord(Builder builder) {
        super(builder);
    }

    public static class Builder extends KeyedRecord.Builder {
        public CdmaRecord build() {
            return new CdmaRecord(this);
        }
    }
}
