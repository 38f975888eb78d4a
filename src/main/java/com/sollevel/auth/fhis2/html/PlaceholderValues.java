/*
 * Supplies the values that replace $PLACEHOLDER$ in clicker scripts. init must be called before
 * placeholderValue, because prefs stays null until then. Username, email, password and postal code
 * are generated on first use and saved to a private SharedPreferences file, so later calls and
 * later runs reuse the same values. The telephone number is fixed.
 */
package com.sollevel.auth.fhis2.html;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.StringUtils;

import java.security.SecureRandom;

/**
 * This class is used to replace the placeHolderType keys in the script with
 * some valid values.
 */
public class PlaceholderValues {

    /**
     * Assigned only by init. It is shared by every call to placeholderValue.
     */
    private static SharedPreferences prefs;


    static String placeholderValue(String key) {
        String placeholderValue;
        // A null key throws here. Any unrecognised key falls to default and behaves like
        // randomUsername, so it reads and stores the same entry.
        switch (key) {
            case "randomUsername":
                placeholderValue = prefs.getString("randomUsername", "");
                if (StringUtils.isNullOrEmpty(placeholderValue)) {
                    placeholderValue = generateUsername();
                    // commit writes synchronously. Its boolean result is ignored, and the
                    // generated value is returned even if the write fails.
                    prefs.edit().putString("randomUsername", placeholderValue).commit();
                }
                break;
            case "randomEmail":
                placeholderValue = prefs.getString("randomEmail", "");
                if (StringUtils.isNullOrEmpty(placeholderValue)) {
                    placeholderValue = generateEmail();
                    prefs.edit().putString("randomEmail", placeholderValue).commit();
                }
                break;
            case "randomPassword":
                placeholderValue = prefs.getString("randomPassword", "");
                if (StringUtils.isNullOrEmpty(placeholderValue)) {
                    placeholderValue = generatePassword();
                    prefs.edit().putString("randomPassword", placeholderValue).commit();
                }
                break;
            case "randomPostalCode":
                placeholderValue = prefs.getString("randomPostalCode", "");
                if (StringUtils.isNullOrEmpty(placeholderValue)) {
                    // Both ends are inclusive, so the range is 10000 to 99999 and every value has
                    // five digits.
                    placeholderValue = Integer.toString(randomInt(10000, 99999));
                    prefs.edit().putString("randomPostalCode", placeholderValue).commit();
                }
                break;
            case "randomTel":
                // Not stored in prefs, so every call returns the same number.
                placeholderValue = "5555550100";
                break;
            default:
                placeholderValue = prefs.getString("randomUsername", "");
                if (StringUtils.isNullOrEmpty(placeholderValue)) {
                    placeholderValue = generateUsername();
                    prefs.edit().putString("randomUsername", placeholderValue).commit();
                }
                break;
        }

        return placeholderValue;
    }

    private static String generatePassword() {
        // Password length is between 10 and 15 characters inclusive.
        return StringUtils.randomPassword(randomInt(10, 15));
    }

    private static String generateUsername() {
        // Username length is between 11 and 15 characters.
        return StringUtils.randomString(randomInt(11, 15));
    }


    public static void init(Context context) {
        prefs = context.getSharedPreferences("randomizedValues", Context.MODE_PRIVATE);
    }

    private static String generateEmail() {
        // Local part is 8 to 14 characters. For example, a 10-character part gives a 19-character
        // address with the fixed domain.
        return StringUtils.randomString(randomInt(8, 14)) + "@mail.com";
    }

    private static int randomInt(int min, int max) {
        SecureRandom rn = new SecureRandom();
        // nextInt(n) returns 0 to n-1, so both bounds are inclusive. For example, (10, 15) calls
        // nextInt(6), which returns 0 to 5, giving 10 to 15.
        return rn.nextInt(max - min + 1) + min;
    }
}
