/*
 * Holds flight details for a record: airline name and codes, tail number, a version string, flight
 * number info and service status. A FlightRecordBuilder collects the values through chained add
 * calls. Its build passes the builder to the constructor, which copies each field. getJSONObject
 * then writes the fields under the short keys noted beside them.
 */
package com.sollevel.demeter.records;

import app.core.util.JsonHelper;

import org.json.JSONObject;

public class FlightRecord extends BaseRecord {

    private String airlineName; //for: "an"
    private String airlineCode; //for: "ac"
    private String airlineCodeIata; //for: "al"
    private String tailNumber; //for tn
    private String abpVersion; //for av
    private String flightNumberInfo; //for fn
    private String serviceStatus; //for si

    /**
     * Runs super(builder) first so the base fields come from the same builder, then copies the
     * seven string fields; any the builder never received stay null.
     */
    public FlightRecord(FlightRecordBuilder builder) {
        super(builder);
        airlineName = builder.airlineName;
        airlineCode = builder.airlineCode;
        airlineCodeIata = builder.airlineCodeIata;
        tailNumber = builder.tailNumber;
        abpVersion = builder.abpVersion;
        flightNumberInfo = builder.flightNumberInfo;
        serviceStatus = builder.serviceStatus;
    }

    @Override
    public JSONObject getJSONObject() {
        // Each value goes through JsonHelper.setValue under its short key, in field order; this
        // method writes these seven keys and no others.
        JSONObject json = new JSONObject();
        JsonHelper.setValue(json, "an", airlineName);
        JsonHelper.setValue(json, "ac", airlineCode);
        JsonHelper.setValue(json, "al", airlineCodeIata);
        JsonHelper.setValue(json, "tn", tailNumber);
        JsonHelper.setValue(json, "av", abpVersion);
        JsonHelper.setValue(json, "fn", flightNumberInfo);
        JsonHelper.setValue(json, "si", serviceStatus);
        return json;

    }

    /**
     * Collects the flight fields before build. Every add method stores its argument as given and
     * returns this, so calls chain in any order, and a second call for the same field replaces the
     * first value.
     */
    public static class FlightRecordBuilder extends BaseRecordBuilder {
        private String airlineName;
        private String airlineCode;
        private String airlineCodeIata;
        private String tailNumber;
        private String abpVersion;
        private String flightNumberInfo;
        private String serviceStatus;

        public FlightRecordBuilder() {
        }

        public FlightRecordBuilder addAbpVersion(String abpVersion) {
            this.abpVersion = abpVersion;
            return this;
        }

        public FlightRecordBuilder addAirlineCode(String airlineCode) {
            this.airlineCode = airlineCode;
            return this;
        }

        public FlightRecordBuilder addAirlineCodeIata(String airlineCodeIata) {
            this.airlineCodeIata = airlineCodeIata;
            return this;
        }

        public FlightRecordBuilder addAirlineName(String airlineName) {
            this.airlineName = airlineName;
            return this;
        }

        public FlightRecordBuilder addFlightNumberInfo(String flightNumberInfo) {
            this.flightNumberInfo = flightNumberInfo;
            return this;
        }

        public FlightRecordBuilder addServiceStatus(String serviceStatus) {
            this.serviceStatus = serviceStatus;
            return this;
        }

        public FlightRecordBuilder addTailNumber(String tailNumber) {
            this.tailNumber = tailNumber;
            return this;
        }


        public FlightRecord build() {
            return new FlightRecord(this);
        }


    }
}
