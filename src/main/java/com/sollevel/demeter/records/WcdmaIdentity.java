package com.sollevel.demeter.records;

/** A WCDMA cell's identity: cell id, location area, country and network codes, primary scrambling code. */
public class WcdmaIdentity extends KeyedRecord {
    private WcdmaIdentity(Builder builder) {
        super(builder);
    }

    public static class Builder extends KeyedRecord.Builder {
        public WcdmaIdentity build() {
            return new WcdmaIdentity(this);
        }
    }
}
