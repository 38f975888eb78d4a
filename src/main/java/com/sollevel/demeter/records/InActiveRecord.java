/*
 * Serializes an inactive-session snapshot: a device record plus optional lists of scan, speed,
 * cell usage and VPN records and an optional rating. The constructor is private, so records come
 * only from InActiveRecordBuilder.build, which copies the builder's fields. getJSONObject turns
 * each list into an array of the items' own JSON. Each list has its own rule for when its key is
 * written.
 */
package com.sollevel.demeter.records;

import java.util.List;

import app.util.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * class representing an inactive session record of the user.
 */
public class InActiveRecord extends BaseRecord{
    private List<ScanRecord> scanRecords;
    private DeviceRecord deviceRecord;
    private List<CellUsageRecord> usageRecords;
    private List<VpnRecord> vpnRecords;
    private List<SpeedRecord> speedRecords;
    private int rating = -1; //for: ra

    @Override
    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        try {
            // "dv" is written first and unconditionally, so deviceRecord has to be set through
            // addDeviceRecord before getJSONObject is called.
            json.put("dv", deviceRecord.getJSONObject());
            // Unlike the other lists, a non-null but empty scan list still writes an empty "scans"
            // array; a null list writes no key and logs an error.
            if(scanRecords != null) {
                JSONArray scansArray = new JSONArray();
                for (int i = 0; i < scanRecords.size(); i++) {
                    scansArray.put(scanRecords.get(i).getJSONObject());
                }
                json.put("scans", scansArray);
            } else {
                Logger2.e("OM.InActiveRecord", "scan records null");
            }
            // Only -1 leaves out "ra". The builder's rating starts at -1, so a record built without
            // addRating has no "ra".
            if(rating != -1){
                json.put("ra", rating);
            }
            // Speed records go under "spds" only when the list has at least one entry.
            if(speedRecords != null){
                JSONArray spdArray = new JSONArray();
                for(int i = 0; i < speedRecords.size(); i++){
                    spdArray.put(speedRecords.get(i).getJSONObject());
                }
                if(spdArray.length() > 0){
                    json.put("spds", spdArray);
                }
            }
            // Usage entries are nested one level down, as "usg": {"cellusg": [...]}, and null item
            // JSON is skipped. The wrapper is written only if some entry remains.
            if(usageRecords != null) {
                JSONArray cellUsageArray = new JSONArray();
                for(CellUsageRecord record : usageRecords) {
                    JSONObject usageJson = record.getJSONObject();
                    if(usageJson != null) {
                        cellUsageArray.put(usageJson);
                    }
                }
                if(cellUsageArray.length() > 0) {
                    JSONObject usage = new JSONObject();
                    usage.put("cellusg", cellUsageArray);
                    json.put("usg", usage);
                }
            }
            // The size check runs before the array is built, so an empty VPN list writes no "vpns"
            // key.
            if(vpnRecords != null && vpnRecords.size() > 0){
                JSONArray vpnRecArray = new JSONArray();
                for(VpnRecord record: vpnRecords){
                    vpnRecArray.put(record.getJSONObject());
                }
                json.put("vpns", vpnRecArray);
            }
        } catch (JSONException e) {
            Logger2.e("OM.InActiveRecord", "JSONException:", e.getMessage());
        }
        return json;
    }

    /**
     * Only build calls this, and the lists are taken by reference from the builder.
     */
    private InActiveRecord(InActiveRecordBuilder shell){
        super(shell);
        scanRecords = shell.scanRecords;
        deviceRecord = shell.deviceRecord;
        usageRecords = shell.usageRecords;
        vpnRecords = shell.vpnRecords;
        speedRecords = shell.speedRecords;
        rating = shell.rating;
    }

    /**
     * Each add method replaces any earlier value instead of merging lists, and returns this for
     * chaining. Fields never set stay null.
     */
    public static class InActiveRecordBuilder extends BaseRecordBuilder {
        private List<ScanRecord> scanRecords;
        private DeviceRecord deviceRecord;
        private List<CellUsageRecord> usageRecords;
        private List<VpnRecord> vpnRecords;
        private List<SpeedRecord> speedRecords;
        private int rating = -1;

        public InActiveRecordBuilder addDeviceRecord(DeviceRecord deviceRecord) {
            this.deviceRecord = deviceRecord;
            return this;
        }

        public InActiveRecordBuilder addRating(int rating){
            this.rating = rating;
            return this;
        }

        public InActiveRecordBuilder addScanRecords(List<ScanRecord> scanRecords) {
            this.scanRecords = scanRecords;
            return this;
        }

        public InActiveRecordBuilder addSpeedRecords(List<SpeedRecord> speedRecords){
            this.speedRecords = speedRecords;
            return this;
        }

        public InActiveRecordBuilder addUsageRecords(List<CellUsageRecord> usageList) {
            this.usageRecords = usageList;
            return this;
        }

        public InActiveRecordBuilder addVpnRecords(List<VpnRecord> vpnRecords){
            this.vpnRecords = vpnRecords;
            return this;
        }

        public InActiveRecord build() {
            return new InActiveRecord(this);
        }
    }

}
