package com.sollevel.demeter.records;

/** A speed test's record, under its JSON keys. */
public class SpeedRecord extends KeyedRecord {
    private SpeedRecord(Builder builder) {
        super(builder);
    }

    public static class Builder extends KeyedRecord.Builder {
        public SpeedRecord build() {
            return new SpeedRecord(this);
        }
    }
}
