package app.core.model;

/**
 * Where the account's credentials came from: migrated by ACA, assigned automatically, or entered
 * by the user.
 */
public enum CredentialType
{
    ACA_MIGRATED, AUTO_ASSIGNED, MANUAL_ASSIGNED
}
