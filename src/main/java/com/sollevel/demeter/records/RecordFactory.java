/*
 * Returns a new builder for a numeric record type id, typed as BaseRecordBuilder, so callers must
 * cast it to the concrete builder. Ids not listed, such as 2 to 14 or 28, throw
 * IllegalArgumentException.
 */
package com.sollevel.demeter.records;

/** Creates the builder of a Demeter record type by its id (1: GeoRecord, 15-27: the cell records). */
public class RecordFactory {
    public static final int GEO_RECORD = 1;

    public static BaseRecordBuilder createBuilder(int id) {
        switch (id) {
            case GEO_RECORD:
                return new GeoRecord.GeoRecordBuilder();
            // Ids 15 to 22 come in identity and signal pairs per radio in the order GSM, CDMA,
            // LTE, WCDMA; ids 23 to 26 are the per-radio cell records in a different order, and id
            // 27 is the mobile record.
            case 15: return new GsmIdentity.Builder();
            case 16: return new GsmSignal.Builder();
            case 17: return new CdmaIdentity.Builder();
            case 18: return new CdmaSignal.Builder();
            case 19: return new LteIdentity.Builder();
            case 20: return new LteSignal.Builder();
            case 21: return new WcdmaIdentity.Builder();
            case 22: return new WcdmaSignal.Builder();
            case 23: return new GsmRecord.Builder();
            case 24: return new LteRecord.Builder();
            case 25: return new WcdmaRecord.Builder();
            case 26: return new CdmaRecord.Builder();
            case 27: return new MobileRecord.Builder();
            default:
                throw new IllegalArgumentException("unknown record type " + id);
        }
    }
}
