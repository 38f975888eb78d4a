package com.sollevel.events;

/** The FHIS web view finished or failed with this code. */
public class OMFhisWebViewStatusEvent extends OMEvent {
    private final int errorCode;

    public OMFhisWebViewStatusEvent(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
