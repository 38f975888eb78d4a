package com.sollevel.demeter.records;

/** A GSM cell's signal: dBm, level, ASU level. */
public class GsmSignal extends KeyedRecord {
    private GsmSignal(Builder builder) {
        super(builder);
    }

    public static class Builder extends KeyedRecord.Builder {
        public GsmSignal build() {
            return new GsmSignal(this);
        }
    }
}
