package com.sollevel.demeter.records;

/** A CDMA cell's identity: base station, network and system ids, base station position. */
public class CdmaIdentity extends KeyedRecord {
    private CdmaIdentity(Builder builder) {
        super(builder);
    }

    public static class Builder extends KeyedRecord.Builder {
        public CdmaIdentity build() {
            return new CdmaIdentity(this);
        }
    }
}
