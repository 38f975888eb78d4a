package app.connectivity.profile;

/** Credentials an authorization response sets for the account (CredentialSaver stores them). */
public class CredentialRecord {
  private final String password;

  public CredentialRecord(String password) {
    this.password = password;
  }

  public String getPassword() {
    return password;
  }
}
