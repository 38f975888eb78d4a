package app.connectivity.profile;

import app.network.Profile;

/** One preference profile of PreferenceProfiles.xml, known by its ID. */
public class PreferenceProfile extends Profile {

  private final String id;

  public PreferenceProfile(String id) {
    this.id = id;
  }

  public String getID() {
    return id;
  }
}
