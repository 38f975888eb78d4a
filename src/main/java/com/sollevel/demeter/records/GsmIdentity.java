package com.sollevel.demeter.records;

/** A GSM cell's identity: cell id, location area, country and network codes. */
public class GsmIdentity extends KeyedRecord {
    private GsmIdentity(Builder builder) {
        super(builder);
    }

    public static class Builder extends KeyedRecord.Builder {
        public GsmIdentity build() {
            return new GsmIdentity(this);
        }
    }
}
