package core.auth;

/**
 * A basic login credential handed to the SDK for one connection (the "SMC credential"): it
 * overrides the credentials of the credential store for that connection.
 */
public class Credential {
    private final String prefix;
    private final String userName;
    private final String password;
    private final String domain;

    public Credential(String prefix, String userName, String password, String domain) {
        this.prefix = prefix;
        this.userName = userName;
        this.password = password;
        this.domain = domain;
    }

    public String getPrefix() { return prefix; }
    public String getUserName() { return userName; }
    public String getPassword() { return password; }
    public String getDomain() { return domain; }
}
