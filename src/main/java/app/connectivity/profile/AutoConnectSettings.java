package app.connectivity.profile;

/** Auto-connect settings a network directory can carry. */
public class AutoConnectSettings {

  /** Whether a directory leaves auto-connect to the user, turns it on, or turns it off. */
  public enum AutoConnectMode {
    NOT_DEFINED,
    ENABLED,
    DISABLED
  }
}
