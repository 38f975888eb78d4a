package com.pridevo.unifi;

import com.pridevo.unifi.utils.ResourceStatus;

// Case numbers for switches over ResourceStatus; the two maps number the cases in different orders.
public final class EnumSwitchMap {
    /**
     * Indexed by ordinal, so entries stay correct if ResourceStatus constants are reordered; a 0 entry
     * marks a constant that no case handles.
     */
    public static final int[] SUCCESS_FIRST_SWITCH_MAP = new int[ResourceStatus.values().length];
    public static final int[] LOADING_FIRST_SWITCH_MAP;

    static {
        SUCCESS_FIRST_SWITCH_MAP[ResourceStatus.SUCCESS.ordinal()] = 1;
        SUCCESS_FIRST_SWITCH_MAP[ResourceStatus.ERROR.ordinal()] = 2;
        SUCCESS_FIRST_SWITCH_MAP[ResourceStatus.LOADING.ordinal()] = 3;
        LOADING_FIRST_SWITCH_MAP = new int[ResourceStatus.values().length];
        LOADING_FIRST_SWITCH_MAP[ResourceStatus.LOADING.ordinal()] = 1;
        LOADING_FIRST_SWITCH_MAP[ResourceStatus.SUCCESS.ordinal()] = 2;
        LOADING_FIRST_SWITCH_MAP[ResourceStatus.ERROR.ordinal()] = 3;
    }
}
