package com.sollevel.osplugin.location.geofence;

/** Whether the device entered or left a geofence. */
public enum TransitionType {
    ENTRY,
    EXIT
}
