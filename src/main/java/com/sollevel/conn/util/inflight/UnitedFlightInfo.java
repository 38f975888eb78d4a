/*
 * Flight details made of route IATA codes, departure time, flight GUID, flight and nose numbers
 * and a synthetic flag, tied to an authentication method. The constructor is private, so instances
 * come only from the nested builder. The builder's authentication method is fixed when the builder
 * is created, while each with-method sets one field and returns the same builder for chaining.
 * build() copies the current values into a new instance, so one builder can produce several
 * objects, and any field never set stays null, or false for synthetic.
 */
package com.sollevel.conn.util.inflight;

/**
 * POJO model for extra flight properties
 */
public class UnitedFlightInfo extends AuthenticatedFlightInfo {

    private String mArrivalIATA;
    private String mDepartureTime;
    private String mFlightGUID;
    private String mFlightNumber;
    private String mNoseNumber;
    private String mOriginIATA;
    /**
     * Defaults to false when the builder's withSynthetic is never called.
     */
    private boolean mSynthetic;

    public String getArrivalIATA(){return mArrivalIATA;}

    public String getDepartureTime(){return mDepartureTime;}

    public String getFlightGUID(){return mFlightGUID;}

    public String getFlightNumber(){return mFlightNumber;}

    public String getNoseNumber(){return mNoseNumber;}

    public String getOriginIATA(){return mOriginIATA;}

    public boolean isSynthetic(){return mSynthetic;}


    @Override
    public String toString(){
        // Every string value is quoted even when null, so an unset arrival prints as
        // ArrivalIATA="null", while Synthetic prints unquoted as true or false.
        return "UnitedFlightInfo{" +
                "ArrivalIATA=\"" + mArrivalIATA + "\"" +
                ", DepartureTime=\"" + mDepartureTime + "\"" +
                ", FlightGUID=\"" + mFlightGUID + "\"" +
                ", FlightNumber=\"" + mFlightNumber + "\"" +
                ", NoseNumber=\"" + mNoseNumber + "\"" +
                ", OriginIATA=\"" + mOriginIATA + "\"" +
                ", Synthetic=" + mSynthetic +
                "}";
    }

    /**
     * Private: only UnitedFlightInfoBuilder.build() can call it. The parameter order differs from
     * the field declaration order.
     */
    private UnitedFlightInfo(
            String authMethod,
            String flightGUID,
            String flightNumber,
            String noseNumber,
            String originIATA,
            String arrivalIATA,
            String departureTime,
            boolean synthetic){
        super(authMethod);
        this.mFlightGUID = flightGUID;
        this.mFlightNumber = flightNumber;
        this.mNoseNumber = noseNumber;
        this.mOriginIATA = originIATA;
        this.mArrivalIATA = arrivalIATA;
        this.mDepartureTime = departureTime;
        this.mSynthetic = synthetic;
    }

    /**
     * Package-private and not thread-safe. The setters share one mutable builder, so calls from
     * different threads can mix values into a single build().
     */
    static class UnitedFlightInfoBuilder {
        private final String mAuthMethod;
        private String mArrivalIATA;
        private String mDepartureTime;
        private String mFlightGUID;
        private String mFlightNumber;
        private String mNoseNumber;
        private String mOriginIATA;
        private boolean mSynthetic;

        UnitedFlightInfoBuilder(String authMethod) {
            this.mAuthMethod = authMethod;
        }

        UnitedFlightInfoBuilder withNoseNumber(String noseNumber) {
            this.mNoseNumber = noseNumber;
            return this;
        }

        UnitedFlightInfoBuilder withOriginIata(String originIATA) {
            this.mOriginIATA = originIATA;
            return this;
        }

        UnitedFlightInfoBuilder withArrivalIata(String arrivalIATA) {
            this.mArrivalIATA = arrivalIATA;
            return this;
        }

        UnitedFlightInfoBuilder withDepartureTime(String departureTime) {
            this.mDepartureTime = departureTime;
            return this;
        }

        UnitedFlightInfoBuilder withFlightGuid(String flightGUID) {
            this.mFlightGUID = flightGUID;
            return this;
        }

        UnitedFlightInfoBuilder withFlightNumber(String flightNumber) {
            this.mFlightNumber = flightNumber;
            return this;
        }

        UnitedFlightInfoBuilder withSynthetic(boolean synthetic) {
            this.mSynthetic = synthetic;
            return this;
        }

        /**
         * Copies the builder's current values, so changing the builder afterwards does not affect
         * objects already built.
         */
        UnitedFlightInfo build() {
            return new UnitedFlightInfo(
                    mAuthMethod,
                    mFlightGUID,
                    mFlightNumber,
                    mNoseNumber,
                    mOriginIATA,
                    mArrivalIATA,
                    mDepartureTime,
                    mSynthetic);
        }
    }
}
