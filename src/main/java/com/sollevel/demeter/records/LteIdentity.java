package com.sollevel.demeter.records;

/** An LTE cell's identity: cell id, tracking area, country and network codes, physical cell id, EARFCN. */
public class LteIdentity extends KeyedRecord {
    private LteIdentity(Builder builder) {
        super(builder);
    }

    public static class Builder extends KeyedRecord.Builder {
        public LteIdentity build() {
            return new LteIdentity(this);
        }
    }
}
