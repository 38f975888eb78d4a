package com.pridevo.unifi;

import com.pridevo.unifi.utils.Status;

// Case numbers for switches over Status; the two maps number the cases in different orders.
public final class EnumSwitchMap {
    /**
     * Indexed by ordinal, so entries stay correct if Status constants are reordered; a 0 entry
     * marks a constant that no case handles.
     */
    public static final int[] SUCCESS_FIRST_SWITCH_MAP = new int[Status.values().length];
    public static final int[] LOADING_FIRST_SWITCH_MAP;

    static {
        SUCCESS_FIRST_SWITCH_MAP[Status.SUCCESS.ordinal()] = 1;
        SUCCESS_FIRST_SWITCH_MAP[Status.ERROR.ordinal()] = 2;
        SUCCESS_FIRST_SWITCH_MAP[Status.LOADING.ordinal()] = 3;
        LOADING_FIRST_SWITCH_MAP = new int[Status.values().length];
        LOADING_FIRST_SWITCH_MAP[Status.LOADING.ordinal()] = 1;
        LOADING_FIRST_SWITCH_MAP[Status.SUCCESS.ordinal()] = 2;
        LOADING_FIRST_SWITCH_MAP[Status.ERROR.ordinal()] = 3;
    }
}
