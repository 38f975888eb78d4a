package com.sollevel.demeter.records;

/** A CDMA cell's signal: CDMA and EVDO dBm, CDMA level, CDMA Ec/Io. */
public class CdmaSignal extends KeyedRecord {
    private CdmaSignal(Builder builder) {
        super(builder);
    }

    public static class Builder extends KeyedRecord.Builder {
        public CdmaSignal build() {
            return new CdmaSignal(this);
        }
    }
}
