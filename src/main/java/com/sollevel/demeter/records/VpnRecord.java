package com.sollevel.demeter.records;

/** A VPN session's record, under its JSON keys. */
public class VpnRecord extends KeyedRecord {
    private VpnRecord(Builder builder) {
        super(builder);
    }

    public static class Builder extends KeyedRecord.Builder {
        public VpnRecord build() {
            return new VpnRecord(this);
        }
    }
}
