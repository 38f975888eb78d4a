package com.sollevel.demeter.records;

/** Creates the builder of a Demeter record type by its id (1: GeoRecord). */
public class RecordFactory {
    public static final int GEO_RECORD = 1;

    public static BaseRecordBuilder createBuilder(int id) {
        switch (id) {
            case GEO_RECORD:
                return new GeoRecord.GeoRecordBuilder();
            default:
                throw new IllegalArgumentException("unknown record type " + id);
        }
    }
}
