package app.connectivity.util;

/** Number parsing for values read from profile files: text that is no number gives 0. */
public final class Conversions {

  private Conversions() {
  }

  public static int getInteger(String value) {
    try {
      return Integer.parseInt(value.trim());
    } catch (RuntimeException e) {
      return 0;
    }
  }

  public static float getFloat(String value) {
    try {
      return Float.parseFloat(value.trim());
    } catch (RuntimeException e) {
      return 0f;
    }
  }
}
