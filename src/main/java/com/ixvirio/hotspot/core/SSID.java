package com.ixvirio.hotspot.core;

/** A Wi-Fi network of a hotspot session: name, access point and whether it is secured. */
public class SSID
{
    /** compareTo mode: name, access point and security must all match. */
    public static final int MODE_ALL = 0;

    private final String ssid;
    private final String bssid;
    private Boolean secure;

    public SSID(String ssid, String bssid)
    {
        this.ssid = ssid;
        this.bssid = bssid;
    }

    public void setSecurity(boolean secure)
    {
        this.secure = secure;
    }

    /** null while unknown. */
    public Boolean secure()
    {
        return secure;
    }

    public String getString()
    {
        return ssid;
    }

    public String getBssid()
    {
        return bssid;
    }

    /** True when the other network is the same one under the given mode. */
    public boolean compareTo(SSID other, int mode)
    {
        return other != null && equal(ssid, other.ssid) && equal(bssid, other.bssid)
                && (mode != MODE_ALL || equal(secure, other.secure));
    }

    private static boolean equal(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString()
    {
        return ssid + "(" + bssid + (secure == null ? "" : secure ? ", secure" : ", open") + ")";
    }
}
