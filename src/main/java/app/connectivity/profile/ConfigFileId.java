package app.connectivity.profile;

import java.util.Locale;

/**
 * Names one configuration file of the profile by its base name and type, e.g. ("GlobalCMPolicy",
 * "XML") is the file GlobalCMPolicy.xml.
 */
public class ConfigFileId {

  private final String name;
  private final String type;

  public ConfigFileId(String name, String type) {
    this.name = name;
    this.type = type;
  }

  public String getFullFilename() {
    return name + "." + type.toLowerCase(Locale.US);
  }

  @Override
  public String toString() {
    return getFullFilename();
  }
}
