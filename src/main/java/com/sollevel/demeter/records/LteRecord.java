package com.sollevel.demeter.records;

/** A registered LTE cell at a time: its identity and signal. */
public class LteRecord extends KeyedRecord {
    private LteRecord(Builder builder) {
        super(builder);
    }

    public static class Builder extends KeyedRecord.Builder {
        public LteRecord build() {
            return new LteRecord(this);
        }
    }
}
