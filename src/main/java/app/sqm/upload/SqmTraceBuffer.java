/*
 * Collects the diagnostic lines of one connection attempt. Each add method writes a kind tag
 * followed by its fields, toString returns all lines for the record, and clear empties the buffer
 * for the next attempt.
 */
package app.sqm.upload;

/** Diagnostic lines of one connection attempt, sent as the record's connectionDiagnostics. */
public class SqmTraceBuffer
{
    private final StringBuilder lines = new StringBuilder();

    public void addAmIOn(String url, String userAgent, String response, int httpStatus, boolean usingProxy)
    {
        // Numbers and flags are turned into text, so status 200 without a proxy gives the fields
        // 200 and false.
        add("AmIOn", url, userAgent, response, Integer.toString(httpStatus), Boolean.toString(usingProxy));
    }

    public void addAmIOnFailure(String url, String userAgent, String response, int httpStatus, boolean usingProxy)
    {
        add("AmIOnFailure", url, userAgent, response, Integer.toString(httpStatus), Boolean.toString(usingProxy));
    }

    public void addDhcpInfo(String adapterName, String dns, String dhcp, String gateway)
    {
        add("DHCP", adapterName, dns, dhcp, gateway);
    }

    public void addAuthTrace(String authMethod, String directoryId, String userAgent)
    {
        add("Auth", authMethod, directoryId, userAgent);
    }

    public void addLoginPollTrace(String url, String httpStatus)
    {
        add("LoginPoll", url, httpStatus);
    }

    public void addErrorTrace(String code, String detail)
    {
        add("Error", code, detail);
    }

    public void logNetworkInfo(String ssid, int signal, String securityMode, String info)
    {
        add("Network", ssid, Integer.toString(signal), securityMode, info);
    }

    /**
     * Lets a caller skip an empty diagnostics field.
     */
    public boolean hasContent()
    {
        return lines.length() > 0;
    }

    public void clear()
    {
        lines.setLength(0);
    }

    @Override
    public String toString()
    {
        return lines.toString();
    }

    private void add(String kind, String... fields)
    {
        // Fields are joined with | and each line ends with a newline. A null field stays as an
        // empty slot, so addDhcpInfo("wlan0", null, "d", "g") gives DHCP|wlan0||d|g.
        lines.append(kind);
        for (String f : fields)
            lines.append('|').append(f == null ? "" : f);
        lines.append('\n');
    }
}
