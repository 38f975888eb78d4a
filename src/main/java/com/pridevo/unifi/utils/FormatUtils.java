/*
 * Small string helpers: a size label built from a byte count, and a float parser that returns a
 * default on null or unparsable text, reporting parse failures to Crashlytics.
 */
package com.pridevo.unifi.utils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

public class FormatUtils {
  public static String getSize(long bytes) {
    if (bytes == 0)
      return "1 kb";
    if (bytes < 1024) {
      return bytes + " kb";
    } else {
      return String.format(Locale.getDefault(), "%.2f mb", (double)bytes / 1024);
    }
  }

  public static float parseFloat(String value, float defaultValue) {
    try {
      if (value == null) {
        return defaultValue;
      } else {
        // Malformed text such as "1,5" throws here and is handled by the catch.
        return Float.parseFloat(value);
      }
    } catch (Exception e) {
      FirebaseCrashlytics.getInstance().recordException(e);
      return defaultValue;
    }
  }
}
