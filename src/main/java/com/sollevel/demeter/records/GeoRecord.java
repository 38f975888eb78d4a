/*
 * Stores one location sample (latitude, longitude, accuracy, source, age, altitude, bearing,
 * speed) with the base record timestamp, and converts it to and from JSON. fromJson reads the same
 * short keys that getJSONObject writes: "t", "lt", "lg", "a", "s", "ag", "alt", "br" and "sp". It
 * fills a GeoRecordBuilder whose build hands itself to the constructor for field-by-field copying.
 */
package com.sollevel.demeter.records;

import app.util.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a record to store the given data point in timeline.
 */
public class GeoRecord extends BaseRecord {

    private double latitude;
    private double longitude;
    private float accuracy;
    private String source;
    private long age; //how old this cached location is
    private double altitude;
    private float bearing;
    private float speed;

    public GeoRecord(GeoRecordBuilder builder) {
        super(builder);

        latitude = builder.latitude;
        longitude = builder.longitude;
        accuracy = builder.accuracy;
        source = builder.source;
        age = builder.age;
        altitude = builder.altitude;
        bearing = builder.bearing;
        speed = builder.speed;
    }

    /**
     * Builds a record from its JSON form, returns null for null input.
     **/
    public static GeoRecord fromJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            // The builder comes from RecordFactory and is cast, so the factory must return a
            // GeoRecordBuilder for this argument or the cast throws ClassCastException.
            GeoRecordBuilder builder = (GeoRecordBuilder) RecordFactory.createBuilder(1);

            // Missing keys do not fail here: optDouble gives NaN, optLong gives 0 and optString
            // gives an empty string. The float fields are narrowed from double with a cast.
            builder.addLatitude(jsonObject.optDouble("lt"));
            builder.addLongitude(jsonObject.optDouble("lg"));
            builder.addSource(jsonObject.optString("s"));
            builder.addAccuracy((float) jsonObject.optDouble("a"));
            builder.addAge(jsonObject.optLong("ag"));
            builder.addAltitude(jsonObject.optDouble("alt"));
            builder.addBearing((float) jsonObject.optDouble("br"));
            builder.addSpeed((float) jsonObject.optDouble("sp"));
            builder.addTimeStamp(jsonObject.optLong("t"));
            return builder.build();
        }
        return null;
    }


    @Override
    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        try {
            // JSONObject rejects NaN or infinite doubles with a JSONException, caught below, and
            // keys put before the failing one stay. For example, a record read by fromJson from
            // JSON with no "lg" key has NaN longitude, so the output holds only "t" and "lt". A
            // null source removes the "s" key rather than writing null.
            json.put("t", timestamp);
            json.put("lt", latitude);
            json.put("lg", longitude);
            json.put("a", accuracy);
            json.put("s", source);
            json.put("ag", age);
            json.put("alt", altitude);
            json.put("br", bearing);
            json.put("sp", speed);
        } catch (JSONException e) {
            Logger2.e("OM.GeoRecord", "JSONException:", e.getMessage());
        }
        return json;

    }

    public static class GeoRecordBuilder extends BaseRecordBuilder {
        private double latitude;
        private double longitude;
        private float accuracy;
        private String source;
        private long age;
        private double altitude;
        private float bearing;
        private float speed;

        public GeoRecordBuilder addAccuracy(float accuracy) {
            this.accuracy = accuracy;
            return this;
        }

        public GeoRecordBuilder addAge(long age) {
            this.age = age;
            return this;
        }

        public GeoRecordBuilder addAltitude(double altitude) {
            this.altitude = altitude;
            return this;
        }

        public GeoRecordBuilder addBearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        /**
         * Takes a boxed Double, so passing null throws NullPointerException when it is unboxed
         * into the primitive field.
         */
        public GeoRecordBuilder addLatitude(Double lat) {
            this.latitude = lat;
            return this;
        }

        public GeoRecordBuilder addLongitude(Double longitude) {
            this.longitude = longitude;
            return this;
        }

        public GeoRecordBuilder addSource(String source) {
            this.source = source;
            return this;
        }

        public GeoRecordBuilder addSpeed(float speed) {
            this.speed = speed;
            return this;
        }

        public GeoRecord build() {
            return new GeoRecord(this);
        }
    }

}
