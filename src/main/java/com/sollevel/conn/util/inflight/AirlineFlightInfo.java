/*
 * A value holder for airline flight details that adds airline names and codes, tail number, ABP
 * version, flight number and service status to the authentication method kept by
 * AuthenticatedFlightInfo. Its fields are set once in the constructor and only read through
 * getters, since no setter exists.
 */
package com.sollevel.conn.util.inflight;

public class AirlineFlightInfo extends AuthenticatedFlightInfo {
    private String mAirlineName;
    private String mAirlineCode;
    private String mAirlineCodeIata;
    private String mTailNumber;
    private String mAbpVersion;
    private String mFlightNumber;
    private String mServiceStatus;

    /**
     * Package-private, so only this package creates instances. GogoInflightService passes the
     * response's flightNumberInfo as flightNumber and the serviceInfo service name as
     * serviceStatus. Any argument may be null when the response lacks that field.
     */
    AirlineFlightInfo(String authMethod, String airlineName, String airlineCode, String airlineCodeIata,
                      String tailNumber, String abpVersion, String flightNumber, String serviceStatus) {
        super(authMethod);
        mAirlineName = airlineName;
        mAirlineCode = airlineCode;
        mAirlineCodeIata = airlineCodeIata;
        mTailNumber = tailNumber;
        mAbpVersion = abpVersion;
        mFlightNumber = flightNumber;
        mServiceStatus = serviceStatus;
    }

    public String getAbpVersion() {
        return mAbpVersion;
    }

    public String getAirlineCode() {
        return mAirlineCode;
    }

    public String getAirlineCodeIata() {
        return mAirlineCodeIata;
    }

    public String getAirlineName() {
        return mAirlineName;
    }

    public String getFlightNumber() {
        return mFlightNumber;
    }

    public String getServiceStatus() {
        return mServiceStatus;
    }

    public String getTailNumber() {
        return mTailNumber;
    }
}
