package app.connectivity.profile;

import java.io.IOException;
import java.io.InputStream;

/**
 * What the installed profile allows; ConfigManager answers from the profile's files.
 */
public abstract class ProfileCapabilities {

  /** Whether the profile supports ISEEL (encrypted credential exchange). */
  public abstract boolean getProfileISEELSupported();

  /** Closes the stream, if any, ignoring a failure to close. */
  public static void close(InputStream in) {
    if (in != null) {
      try {
        in.close();
      } catch (IOException e) {
        // nothing more can be done with a stream that fails to close
      }
    }
  }
}
