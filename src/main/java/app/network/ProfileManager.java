package app.network;

/** Keeps the preference profiles and which one is active. */
public interface ProfileManager {

  /** The active profile, or null when none is set or known. */
  Profile getActive();

  boolean setDefaultPreferenceProfile(String id);

  void setAllowModifyFlag(boolean value);
}
