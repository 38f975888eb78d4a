/*
 * Reports whether at least one of the given permissions is granted, stopping at the first granted
 * one; with no permissions passed it returns false.
 */
package com.pridevo.unifi.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionChecker {
    public static boolean hasAnyPermission(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }
}
