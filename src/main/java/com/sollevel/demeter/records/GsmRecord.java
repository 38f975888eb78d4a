package com.sollevel.demeter.records;

/** A registered GSM cell at a time: its identity and signal. */
public class GsmRecord extends KeyedRecord {
    private GsmRecord(Builder builder) {
        super(builder);
    }

    public static class Builder extends KeyedRecord.Builder {
        public GsmRecord build() {
            return new GsmRecord(this);
        }
    }
}
