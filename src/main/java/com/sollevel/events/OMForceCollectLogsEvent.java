/*
 * Event carrying a LogUploadCallback, a log type string and a reason string, all set in the
 * constructor and returned by getters; the callback comes back as the same object that was passed
 * in.
 */
package com.sollevel.events;

import app.client.support.logs.LogUploadCallback;

public class OMForceCollectLogsEvent extends OMEvent {

    public OMForceCollectLogsEvent(LogUploadCallback callback, String logType, String reason) {
        this.logUploadCallback = callback;
        this.logType = logType;
        this.reason = reason;
    }

    public String getLogType() {
        return logType;
    }
    public LogUploadCallback getLogUploadCallback() {
        return logUploadCallback;
    }
    public String getReason() {return reason;}

    private LogUploadCallback logUploadCallback;
    private String logType;
    private String reason;
}
