package app.connectivity.profile.eap;

/** The outer (tunnel) identity: a defined format or the text the user specified, and which. */
public class InnerFormat {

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
}
