package app.core.model;

/** Authentication method of a network (the auth method name of its profile record). */
public enum AccessType {
    Other,
    X8021,
    DS,
    GIS,
    GC,
    CG,
    FLT1,
    FLT2,
    FHIS,
    FHIS2,
    PRP1,
    Unknown
}
