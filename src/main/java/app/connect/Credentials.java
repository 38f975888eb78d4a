package app.connect;

/**
 * Encapsulates the username, password and customer prefix that is used for authentication.
 */
public class Credentials
{
    /**
     * All fields are final, so an instance never changes after construction. Nulls are stored as
     * given.
     */
    private final String username;
    private final String password;
    private final String customerPrefix;
    private final String domain;
    private final boolean credentialsFromApi;
    
    /**
     * The customer prefix comes first, before username, which differs from the field order.
     * Swapped arguments still compile because the first four parameters are all strings.
     */
    public Credentials(String customerPrefix, String username, String password, String domain, boolean credsFromAPI)
    {
        this.username = username;
        this.customerPrefix = customerPrefix;
        this.password = password;
        this.domain = domain;
        this.credentialsFromApi = credsFromAPI;
    }
    
    /**
     * Get the customer prefix.
     * @return customer prefix from the credential
     */
    public String getCustomerPrefix()
    {
        return this.customerPrefix;
    }
    
    /**
     * Get the domain field
     * @return domain from the credential
     */
    public String getDomain()
    {
        return this.domain;
    }
    
    /**
     * Get the password
     * @return password from the credential
     */
    public String getPassword()
    {
        return this.password;
    }
    
    /**
     * Get the username
     * @return username from the credential
     */
    public String getUsername()
    {
        return this.username;
    }

    /**
     * Are credentials retrieved from API
     * @return boolean flag for using API credentials
     */
    public boolean isCredentialsFromAPI()
    {
        return this.credentialsFromApi;
    }
}
