/*
 * Bundles a status snapshot: optional device, mobile and location records, battery level, a
 * plug-in flag and a list of cell usage records, on top of the base timestamp. A
 * HeartBeatRecordBuilder gathers the parts, and build passes it to the constructor. getJSONObject
 * nests each sub-record's own JSON under its key, so the output is a tree built by calling
 * getJSONObject down through the parts.
 */
package com.sollevel.demeter.records;

import java.util.ArrayList;
import java.util.List;

import app.util.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeartBeatRecord extends BaseRecord{

    private static String logTag = "HeartBeatRecord";
    private DeviceRecord deviceRecord; //for: "dv"
    private MobileRecord mobileRecord; //for: "mb"
    private GeoRecord geoRecord; //for: "gp"
    private int batteryLevel;
    private int plugIn;
    private List<CellUsageRecord> cellUsageRecords;

    public HeartBeatRecord(HeartBeatRecordBuilder heartRecordBuilder){
        super(heartRecordBuilder);
        deviceRecord = heartRecordBuilder.deviceRecord;
        mobileRecord = heartRecordBuilder.mobileRecord;
        geoRecord = heartRecordBuilder.geoRecord;
        batteryLevel = heartRecordBuilder.batteryLevel;
        plugIn = heartRecordBuilder.plugIn;
        // The record keeps the builder's list object itself, not a copy, so usage records added
        // through the same builder after build also appear in this record's JSON.
        cellUsageRecords = heartRecordBuilder.cellUsageRecords;
    }
    
    @Override
    public JSONObject getJSONObject(){
        JSONObject heartBeatRecordJson = new JSONObject();
        try {
            // Only "t", "bl" and "pi" are always written; null sub-records are left out. A builder
            // that got no battery level or plug-in call yields "bl":0 and "pi":0.
            heartBeatRecordJson.put("t", timestamp);
            if(deviceRecord != null) {
                heartBeatRecordJson.put("dv", deviceRecord.getJSONObject());
            }
            if(geoRecord != null) {
                heartBeatRecordJson.put("gp", geoRecord.getJSONObject());
            }
            if(mobileRecord != null) {
                heartBeatRecordJson.put("mb", mobileRecord.getJSONObject());
            }
            heartBeatRecordJson.put("bl", batteryLevel);
            heartBeatRecordJson.put("pi", plugIn);
            // Usage entries whose JSON is null are skipped. "cellusg" is written only when at
            // least one entry remains, so an empty list, the builder's default, leaves the key
            // out.
            if(cellUsageRecords != null) {
                JSONArray cellUsageArray = new JSONArray();
                for(CellUsageRecord record : cellUsageRecords) {
                    JSONObject usageJson = record.getJSONObject();
                    if(usageJson != null) {
                        cellUsageArray.put(usageJson);
                    }
                }
                if(cellUsageArray.length() > 0) {
                    heartBeatRecordJson.put("cellusg", cellUsageArray);
                }
            }
        } catch (JSONException e) {
            Logger2.e(logTag, "Exception:" , e.getMessage());
        }
        return heartBeatRecordJson;
    }
    
    public static class HeartBeatRecordBuilder extends BaseRecordBuilder{

        private DeviceRecord deviceRecord; //for: "dv"
        private MobileRecord mobileRecord; //for: "mb"
        private GeoRecord geoRecord; //for: "gp"
        private int batteryLevel;
        private int plugIn;
        private List<CellUsageRecord> cellUsageRecords;

        /**
         * Starting with an empty list lets addCellUsageRecord append without a null check.
         */
        public HeartBeatRecordBuilder(){
            cellUsageRecords = new ArrayList<>();
        }
        
        public HeartBeatRecordBuilder addBatteryLevel(int level){
            batteryLevel = level;
            return this;
        }

        public HeartBeatRecordBuilder addCellUsageRecord(List<CellUsageRecord> cellUsageRecordList){
            // Appends rather than replaces, so several calls accumulate. The argument must not be
            // null, since ArrayList.addAll throws on a null collection.
            cellUsageRecords.addAll(cellUsageRecordList);
            return this;
        }

        public HeartBeatRecordBuilder addDeviceRecord(DeviceRecord deviceRecord){
            this.deviceRecord = deviceRecord;
            return this;
        }

        public HeartBeatRecordBuilder addGeoRecord(GeoRecord geoRecord){
            this.geoRecord = geoRecord;
            return this;
        }

        public HeartBeatRecordBuilder addMobileRecord(MobileRecord mobileRecord){
            this.mobileRecord = mobileRecord;
            return this;
        }

        public HeartBeatRecordBuilder addPlugIn(boolean plugIn) {
            // Stores the flag as an int for the "pi" key: true becomes 1, false becomes 0.
            if(plugIn) {
                this.plugIn = 1;
            } else {
                this.plugIn = 0;
            }
            return this;
        }


        public HeartBeatRecord build(){
            return new HeartBeatRecord(this);
        }
    }
}
