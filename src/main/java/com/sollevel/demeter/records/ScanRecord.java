package com.sollevel.demeter.records;

/** A Wi-Fi scan's record, under its JSON keys. */
public class ScanRecord extends KeyedRecord {
    private ScanRecord(Builder builder) {
        super(builder);
    }

    public static class Builder extends KeyedRecord.Builder {
        public ScanRecord build() {
            return new ScanRecord(this);
        }
    }
}
