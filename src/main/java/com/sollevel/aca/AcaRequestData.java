/*
 * Pairs the values of one ACA request with the values of its reply. Both holders are created along
 * with the object and filled through their setters or public fields, which write the same values.
 */
package com.sollevel.aca;

/**
 * What was sent to the ACA server and what came back, for the migration records.
 */
public class AcaRequestData
{
    /**
     * Final and set at construction, so callers can fill fields at once without a null check.
     */
    public final AcaRequestFields requestFields = new AcaRequestFields();
    public final AcaResponseFields responseFields = new AcaResponseFields();

    /**
     * Every value is a String, flags, ids and timestamp alike, except requestType.
     */
    public static class AcaRequestFields
    {
        public String lang, targetplatform, targetclass, productname, productversion, guid, manufacturer, model,
                username, passwordpresent, profileid, customerid, timestamp, emailaddress, dialerid;
        public AcaRequestType requestType;

        public void setLang(String v) { lang = v; }
        public void setTargetplatform(String v) { targetplatform = v; }
        public void setTargetclass(String v) { targetclass = v; }
        public void setProductname(String v) { productname = v; }
        public void setProductversion(String v) { productversion = v; }
        public void setGuid(String v) { guid = v; }
        public void setManufacturer(String v) { manufacturer = v; }
        public void setModel(String v) { model = v; }
        public void setUsername(String v) { username = v; }
        public void setPasswordpresent(String v) { passwordpresent = v; }
        public void setProfileid(String v) { profileid = v; }
        public void setCustomerid(String v) { customerid = v; }
        public void setTimestamp(String v) { timestamp = v; }
        public void setEmailaddress(String v) { emailaddress = v; }
        public void setRequestType(AcaRequestType v) { requestType = v; }
        public void setDialerid(String v) { dialerid = v; }
    }

    /**
     * Reply values, the HTTP response code included, are all held as strings.
     */
    public static class AcaResponseFields
    {
        public String httpResponseCode, error, acaMigrationResponseCode, username, timestamp;

        public void setHttpResponseCode(String v) { httpResponseCode = v; }
        public void setError(String v) { error = v; }
        /**
         * Writes acaMigrationResponseCode.
         */
        public void setAcaMigarationResponseCode(String v) { acaMigrationResponseCode = v; }
        public void setUsername(String v) { username = v; }
        public void setTimestamp(String v) { timestamp = v; }
    }
}
