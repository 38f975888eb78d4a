/*
 * Data holder with no setters whose fields Gson writes as the stop record body; with no
 * annotations the field names are the JSON keys, so renaming one changes what the server receives.
 */
package com.sollevel.oaa.data;

/**
 * Body (JSON, by Gson) of an open-access session-stop record: the session, the hotspot and the
 * traffic and duration of the session.
 */
public class SessionStopRequestParams
{
    private String sessionId;
    /**
     * Takes the SSID already hex-encoded, as the constructor's ssidHex parameter says; nothing
     * here encodes it.
     */
    private String ssid;
    private String bssid;
    private long rxBytes;
    private long txBytes;
    private long sessionDuration;
    private String authMethod;
    private String timestamp;
    private String realId;

    public SessionStopRequestParams(String sessionId, String ssidHex, String bssid, long rxBytes, long txBytes,
            long sessionDuration, String authMethod, String timestamp, String realId)
    {
        this.sessionId = sessionId;
        this.ssid = ssidHex;
        this.bssid = bssid;
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
        this.sessionDuration = sessionDuration;
        this.authMethod = authMethod;
        this.timestamp = timestamp;
        this.realId = realId;
    }

    /**
     * Labels the traffic fields rx, tx and duration rather than the JSON keys, e.g. rx=1024,
     * tx=512, duration=60; the values are printed as stored, with no units added.
     */
    public String getLogString()
    {
        return "sessionId=" + sessionId + ", ssid=" + ssid + ", bssid=" + bssid + ", rx=" + rxBytes + ", tx=" + txBytes
                + ", duration=" + sessionDuration + ", authMethod=" + authMethod + ", timestamp=" + timestamp
                + ", realId=" + realId;
    }
}
