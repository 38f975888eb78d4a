package com.sollevel.demeter.records;

/** An LTE cell's signal: dBm, level, ASU level, RSRP, RSRQ, RSSNR. */
public class LteSignal extends KeyedRecord {
    private LteSignal(Builder builder) {
        super(builder);
    }

    public static class Builder extends KeyedRecord.Builder {
        public LteSignal build() {
            return new LteSignal(this);
        }
    }
}
