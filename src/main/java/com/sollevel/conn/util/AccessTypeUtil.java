package com.sollevel.conn.util;

import app.core.model.AccessType;

/**
 * Conversions between access types, their access-procedure names and network type names.
 */
public final class AccessTypeUtil {
    private AccessTypeUtil() {
    }

    /**
     * The access-procedure name of the type as the directory writes it (e.g. "GIS", "802.1X").
     */
    public static String getAccessProcedure(AccessType type) {
        if (type == null) {
            return null;
        }
        return type == AccessType.X8021 ? "802.1X" : type.name();
    }

    /**
     * The access type of a directory auth method or access procedure; Unknown when none matches.
     */
    public static AccessType getAccessType(String authMethod) {
        if (authMethod == null) {
            return AccessType.Unknown;
        }
        String method = authMethod.trim();
        if (method.equalsIgnoreCase("802.1X") || method.equalsIgnoreCase("8021X")) {
            return AccessType.X8021;
        }
        for (AccessType type : AccessType.values()) {
            if (type.name().equalsIgnoreCase(method)) {
                return type;
            }
        }
        return AccessType.Unknown;
    }

    public static boolean isWiFiType(String networkType) {
        return "wifi".equalsIgnoreCase(networkType);
    }

    public static boolean isMobileType(String networkType) {
        return "mobile".equalsIgnoreCase(networkType);
    }
}
