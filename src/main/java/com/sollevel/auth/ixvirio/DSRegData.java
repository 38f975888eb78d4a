package com.sollevel.auth.ixvirio;

/** Device-service registration data sent with an activation request; every field URL-encoded. */
public class DSRegData {
    public String dsType;
    public String encKey;
    public String uuid;
    public String sig;
    public String countryCode;
}
