package com.sollevel.events;

/** A request/response trace recorded by the FHIS web view. */
public class OMFhisWebViewReqRespEvent extends OMEvent {
    private final String reqResp;

    public OMFhisWebViewReqRespEvent(String reqResp) {
        this.reqResp = reqResp;
    }

    public String getReqResp() {
        return reqResp;
    }
}
