/*
 * Converts plain input holders into keyed records. Each build method writes the input's fields
 * into a builder the caller supplies, under short keys, and then calls build. build copies the
 * values, so the same builder can be filled again. Each method always writes the same key set, so
 * refilling a reused builder overwrites all earlier values. Identity and signal records are built
 * first and nested in the per-radio cell records, and lists of those cell records go into the
 * mobile record.
 */
package com.sollevel.demeter;

import com.sollevel.demeter.records.BaseRecord;
import com.sollevel.demeter.records.CdmaIdentity;
import com.sollevel.demeter.records.CdmaRecord;
import com.sollevel.demeter.records.CdmaSignal;
import com.sollevel.demeter.records.GsmIdentity;
import com.sollevel.demeter.records.GsmRecord;
import com.sollevel.demeter.records.GsmSignal;
import com.sollevel.demeter.records.KeyedRecord;
import com.sollevel.demeter.records.LteIdentity;
import com.sollevel.demeter.records.LteRecord;
import com.sollevel.demeter.records.LteSignal;
import com.sollevel.demeter.records.MobileRecord;
import com.sollevel.demeter.records.WcdmaIdentity;
import com.sollevel.demeter.records.WcdmaRecord;
import com.sollevel.demeter.records.WcdmaSignal;

import java.util.List;

/**
 * Fills the (reused) cell record builders from the values MobileRecordHelper reads from the
 * telephony service, under the records' short JSON keys, and builds the record.
 */
class RecordBuilder {
    /**
     * WcdmaIdentityInput extends this type and adds only psc, so a WCDMA identity has the GSM keys
     * plus "psc".
     */
    static class GsmIdentityInput { int cid, lac, mcc, mnc; }
    static class WcdmaIdentityInput extends GsmIdentityInput { int psc; }
    static class LteIdentityInput { int ci, tac, mcc, mnc, pci, tac2, earfcn; }
    static class CdmaIdentityInput { int baseStationId, networkId, systemId, latitude, longitude; }

    static class SignalInput { int dbm, level, asuLevel; }
    static class GsmSignalInput extends SignalInput { }
    static class WcdmaSignalInput extends SignalInput { }
    static class LteSignalInput extends SignalInput { int rsrp, rsrq, rssnr; }
    static class CdmaSignalInput { int cdmaDbm, evdoDbm, cdmaLevel, cdmaEcio; }

    /**
     * The identity and signal fields are records that are already built; the cell record nests
     * them as JSON under "id" and "sg".
     */
    static class CellRecordInput<I, S> { long timeStamp; I identity; S signal; }
    static class GsmRecordInput extends CellRecordInput<GsmIdentity, GsmSignal> { }
    static class LteRecordInput extends CellRecordInput<LteIdentity, LteSignal> { }
    static class WcdmaRecordInput extends CellRecordInput<WcdmaIdentity, WcdmaSignal> { }
    static class CdmaRecordInput extends CellRecordInput<CdmaIdentity, CdmaSignal> { }

    /**
     * When a radio's list is null, that radio's key is left out of the mobile record JSON; an
     * empty list is written as [].
     */
    static class MobileRecordInput {
        int roaming;
        String networkOperator;
        List<GsmRecord> gsmRecords;
        List<LteRecord> lteRecords;
        List<WcdmaRecord> wcdmaRecords;
        List<CdmaRecord> cdmaRecords;
        String networkClass;
    }

    /**
     * Identity and signal builders are never given a time stamp here, so their records keep the
     * time at which the builder was created.
     */
    static GsmIdentity buildGSMIdentityRecord(GsmIdentity.Builder b, GsmIdentityInput in) {
        b.put("cid", in.cid).put("lac", in.lac).put("mcc", in.mcc).put("mnc", in.mnc);
        return b.build();
    }

    static WcdmaIdentity buildWcdmaIdentityRecord(WcdmaIdentity.Builder b, WcdmaIdentityInput in) {
        b.put("cid", in.cid).put("lac", in.lac).put("mcc", in.mcc).put("mnc", in.mnc).put("psc", in.psc);
        return b.build();
    }

    static LteIdentity buildLteIdentityRecord(LteIdentity.Builder b, LteIdentityInput in) {
        b.put("ci", in.ci).put("tac", in.tac).put("mcc", in.mcc).put("mnc", in.mnc).put("pci", in.pci)
                .put("tac2", in.tac2).put("earfcn", in.earfcn);
        return b.build();
    }

    static CdmaIdentity buildCdmaIdentityRecord(CdmaIdentity.Builder b, CdmaIdentityInput in) {
        b.put("bsid", in.baseStationId).put("nid", in.networkId).put("sid", in.systemId)
                .put("lt", in.latitude).put("lg", in.longitude);
        return b.build();
    }

    /**
     * Writes the common dBm, level and ASU keys used by GSM, WCDMA and LTE signals.
     * CdmaSignalInput does not extend SignalInput, so CDMA uses its own keys instead.
     */
    private static void signal(KeyedRecord.Builder b, SignalInput in) {
        b.put("dbm", in.dbm).put("lvl", in.level).put("asu", in.asuLevel);
    }

    /**
     * The GSM and WCDMA signals have exactly the three common keys; their input types add no
     * fields.
     */
    static GsmSignal buildGSMSignalRecord(GsmSignal.Builder b, GsmSignalInput in) {
        signal(b, in);
        return b.build();
    }

    static WcdmaSignal buildWcdmaSignalRecord(WcdmaSignal.Builder b, WcdmaSignalInput in) {
        signal(b, in);
        return b.build();
    }

    /**
     * The LTE keys follow the common ones, so the JSON order is dbm, lvl, asu, rsrp, rsrq, rssnr.
     */
    static LteSignal buildLteSignalRecord(LteSignal.Builder b, LteSignalInput in) {
        signal(b, in);
        b.put("rsrp", in.rsrp).put("rsrq", in.rsrq).put("rssnr", in.rssnr);
        return b.build();
    }

    static CdmaSignal buildCdmaSignalRecord(CdmaSignal.Builder b, CdmaSignalInput in) {
        b.put("cdbm", in.cdmaDbm).put("edbm", in.evdoDbm).put("clvl", in.cdmaLevel).put("cecio", in.cdmaEcio);
        return b.build();
    }

    /**
     * The input time stamp is used twice: once as the record's own timestamp and once under "t".
     * Example: a timeStamp of 1000 gives {"t":1000,"id":{...},"sg":{...}}.
     */
    private static void cell(KeyedRecord.Builder b, CellRecordInput<? extends BaseRecord, ? extends BaseRecord> in) {
        b.addTimeStamp(in.timeStamp);
        b.put("t", in.timeStamp).put("id", in.identity).put("sg", in.signal);
    }

    static GsmRecord buildGSMRecord(GsmRecord.Builder b, GsmRecordInput in) {
        cell(b, in);
        return b.build();
    }

    static LteRecord buildLteRecord(LteRecord.Builder b, LteRecordInput in) {
        cell(b, in);
        return b.build();
    }

    static WcdmaRecord buildWcdmaRecord(WcdmaRecord.Builder b, WcdmaRecordInput in) {
        cell(b, in);
        return b.build();
    }

    static CdmaRecord buildCdmaRecord(CdmaRecord.Builder b, CdmaRecordInput in) {
        cell(b, in);
        return b.build();
    }

    /**
     * The mobile record is stamped with the current time when it is built, not with any cell's
     * time stamp. Its JSON keys appear in the order t, ro, op, nc, gsm, lte, wcdma, cdma.
     */
    static MobileRecord buildMobileRecord(MobileRecord.Builder b, MobileRecordInput in) {
        long now = System.currentTimeMillis();
        b.addTimeStamp(now);
        b.put("t", now).put("ro", in.roaming).put("op", in.networkOperator).put("nc", in.networkClass)
                .put("gsm", in.gsmRecords).put("lte", in.lteRecords).put("wcdma", in.wcdmaRecords)
                .put("cdma", in.cdmaRecords);
        return b.build();
    }
}
