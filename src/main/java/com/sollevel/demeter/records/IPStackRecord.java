/*
 * Records the device's IP address, two DNS servers and gateway, set through IPStackRecordBuilder
 * and copied in by the constructor. getJSONObject writes them as "ip", a two-entry "dns" array and
 * "gw". On a JSONException it logs the error and returns the object as filled so far.
 */
package com.sollevel.demeter.records;

import app.util.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a record to store the given IP address assigned to this device.
 */
public class IPStackRecord extends BaseRecord{
    public IPStackRecord(IPStackRecordBuilder ipStackRecordBuilder) {
        super(ipStackRecordBuilder);
        ipAddress = ipStackRecordBuilder.ipAddress;
        dns1 = ipStackRecordBuilder.dns1;
        dns2 = ipStackRecordBuilder.dns2;
        gateway = ipStackRecordBuilder.gateway;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        try {
            // A null ipAddress or gateway removes its key instead of writing a null value,
            // following JSONObject.put.
            json.put("ip", ipAddress);
            // Position 0 holds dns1 and position 1 holds dns2, so a reader tells the two servers
            // apart by index.
            JSONArray dnsArray = new JSONArray();
            dnsArray.put(dns1);
            dnsArray.put(dns2);
            json.put("dns", dnsArray);
            json.put("gw", gateway);
        } catch (JSONException e) {
            Logger2.e("OM.IPStackRecord", "Exception:", e.getMessage());
        }
        return json;

    }
    
    private String ipAddress;
    private String dns1;
    private String dns2;
    private String gateway;


    /**
     * Each add method stores its string as given and returns this for chaining; unset values stay
     * null.
     */
    public static class IPStackRecordBuilder extends BaseRecordBuilder {
        private String ipAddress;
        private String dns1;
        private String dns2;
        private String gateway;

        public IPStackRecordBuilder addDNS1(String dns1) {
            this.dns1 = dns1;
            return this;
        }

        public IPStackRecordBuilder addDNS2(String dns2) {
            this.dns2 = dns2;
            return this;
        }

        public IPStackRecordBuilder addGateway(String gateway) {
            this.gateway = gateway;
            return this;
        }

        public IPStackRecordBuilder addIPAddress(String ipAddress) {
            this.ipAddress = ipAddress;
            return this;
        }

        public IPStackRecord build() {
            return new IPStackRecord(this);
        }
    }

}
