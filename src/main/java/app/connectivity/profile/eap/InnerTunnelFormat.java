package app.connectivity.profile.eap;

/** The identity format used inside the EAP tunnel, as the directory's Format text gives it. */
public class InnerTunnelFormat implements java.io.Serializable {

  private final String value;

  public InnerTunnelFormat(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  /**
   * The identity this format gives for the account: the format filled by
   * app.connectivity.util.NaiBuilder with the prefix, user, domain and the other parts.
   */
  public String getNaiString(app.connectivity.profile.ConfigManager configManager, boolean iseel, boolean dynPassword,
      String usid, String customerPrefix, String userName, String domain, String eccUserName,
      String providerPrefix, String providerSuffix, boolean usidEnabled) {
    return app.connectivity.util.NaiBuilder.naiString(configManager, value, iseel, dynPassword, usid, customerPrefix,
        userName, domain, eccUserName, providerPrefix, providerSuffix, usidEnabled);
  }
}
