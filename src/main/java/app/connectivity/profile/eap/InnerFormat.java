package app.connectivity.profile.eap;

/** The outer (tunnel) identity: a defined format or the text the user specified, and which. */
public class InnerFormat implements java.io.Serializable {

  private final CredentialType credentialType;
  private final String value;

  public InnerFormat(CredentialType credentialType, String value) {
    this.credentialType = credentialType;
    this.value = value;
  }

  public CredentialType getCredentialType() {
    return credentialType;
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
