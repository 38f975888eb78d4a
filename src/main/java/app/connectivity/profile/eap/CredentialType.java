package app.connectivity.profile.eap;

/** Where an EAP identity comes from: a format the profile defines, or the user's own text. */
public enum CredentialType {
  DEFINED_SOURCE,
  USER_SPECIFIED
}
