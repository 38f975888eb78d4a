package com.sollevel.demeter.records;

/** The mobile network at a time: roaming, network operator, network class and the registered cells by radio type. */
public class MobileRecord extends KeyedRecord {
    private MobileRecord(Builder builder) {
        super(builder);
    }

    public static class Builder extends KeyedRecord.Builder {
        public MobileRecord build() {
            return new MobileRecord(this);
        }
    }
}
