package com.sollevel.demeter.records;

import android.os.Build;

import app.util.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

/** The device a record comes from: maker, model, OS release and API level, and the device id. */
public class DeviceRecord {
    private final String deviceId;

    public DeviceRecord(String deviceId) {
        this.deviceId = deviceId;
    }

    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("mf", Build.MANUFACTURER);
            json.put("md", Build.MODEL);
            json.put("os", "Android");
            json.put("osv", Build.VERSION.RELEASE);
            json.put("api", Build.VERSION.SDK_INT);
            json.put("id", deviceId);
        } catch (JSONException e) {
            Logger2.e("OM.DeviceRecord", "Exception:", e.getMessage());
        }
        return json;
    }
}
