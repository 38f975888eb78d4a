/*
 * Carries an optional HTTP response and an optional list of AmIOnUrl entries into a login, exposed
 * only through getters and fixed at construction.
 */
package com.sollevel.auth;

import app.core.util.AmIOnUrl;
import net.jalvovia.HttpResponse2;

import java.util.ArrayList;

/**
 * Parameters passed to a login.
 */
public class AuthParams {

    private ArrayList<AmIOnUrl> amIOnList;
    private HttpResponse2 response;

    /**
     * Leaves both fields null, so callers of the getters must handle null.
     */
    public AuthParams(){

    }

    public ArrayList<AmIOnUrl> getAmIOnList() {
        return amIOnList;
    }

    public HttpResponse2 getResponse() {
        return response;
    }

    /**
     * Leaves the response null; only the list is set.
     */
    public AuthParams(ArrayList<AmIOnUrl> amIOnList) {
        this.amIOnList = amIOnList;
    }

    public AuthParams(HttpResponse2 response, ArrayList<AmIOnUrl> amIOnList) {
        this.response = response;
        this.amIOnList = amIOnList;
    }
}
