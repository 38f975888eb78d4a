package com.sollevel.oaa.data;

/**
 * Body (JSON, by Gson) of an open-access auth request: the session, the hotspot, the NAI and the
 * password the OAA server checks.
 */
public class AuthRequestParams
{
    private String sessionId;
    private String ssid;
    private String bssid;
    private String authMethod;
    private String timestamp;
    private String realId;
    private String password;

    public AuthRequestParams(String sessionId, String ssidHex, String bssid, String authMethod, String timestamp,
            String realId, String password)
    {
        this.sessionId = sessionId;
        this.ssid = ssidHex;
        this.bssid = bssid;
        this.authMethod = authMethod;
        this.timestamp = timestamp;
        this.realId = realId;
        this.password = password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    /** The request for a log line, without the password. */
    public String getLogString()
    {
        return "sessionId=" + sessionId + ", ssid=" + ssid + ", bssid=" + bssid + ", authMethod=" + authMethod
                + ", timestamp=" + timestamp + ", realId=" + realId;
    }
}
