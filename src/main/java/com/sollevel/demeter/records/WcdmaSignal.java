package com.sollevel.demeter.records;

/** A WCDMA cell's signal: dBm, level, ASU level. */
public class WcdmaSignal extends KeyedRecord {
    private WcdmaSignal(Builder builder) {
        super(builder);
    }

    public static class Builder extends KeyedRecord.Builder {
        public WcdmaSignal build() {
            return new WcdmaSignal(this);
        }
    }
}
