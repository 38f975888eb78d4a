package com.sollevel.oaa.data;

/**
 * What is kept of one open-access session until the server has it: the auth request and the
 * session stop not yet delivered, with the dialer id and counter they were made with.
 */
public class SessionData
{
    private String sessionId;
    private AuthRequestParams authRequestParams;
    private SessionStopRequestParams sessionStopRequestParams;
    private String dialerId;
    private String dialerCounter;
    /** Session start time in ms, -1 when none is recorded. */
    private long startTime = -1;

    public SessionData(String sessionId)
    {
        this.sessionId = sessionId;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public AuthRequestParams getAuthRequestParams()
    {
        return authRequestParams;
    }

    public void setAuthRequestParams(AuthRequestParams params)
    {
        authRequestParams = params;
    }

    public SessionStopRequestParams getSessionStopRequestParams()
    {
        return sessionStopRequestParams;
    }

    public void setSessionStopRequestParams(SessionStopRequestParams params)
    {
        sessionStopRequestParams = params;
    }

    public String getDialerId()
    {
        return dialerId;
    }

    public String getDialerCounter()
    {
        return dialerCounter;
    }

    public void setDialer(String dialerId, String dialerCounter)
    {
        this.dialerId = dialerId;
        this.dialerCounter = dialerCounter;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }
}
