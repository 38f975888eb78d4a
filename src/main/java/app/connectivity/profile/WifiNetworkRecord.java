package app.connectivity.profile;

import app.connectivity.util.Conversions;
import app.util.Logger2;
import app.util.StringUtils;
import app.connectivity.profile.eap.InnerFormat;
import app.connectivity.profile.eap.InnerTunnelFormat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Hold the information about a wifi network type and its authentication information
 *
 */
public class WifiNetworkRecord implements Serializable{
  
  /**
   * define various source of the network
   *
   */
  public enum RecordSource {
    UNKNOWN, DIRECTORY, THEMIS
  } 
  
  /**
   * Set by both constructors and by updateAccessTime. clone copies it, so the copy keeps the
   * original's age.
   */
  private long lastAccessTime;
  
  public enum PasswordMode {
    Static,            // default: static password authentication
    iSeel,
    DynPwd             // dynamic password authentication
  };
  private String ssid;
  private String prefix;
  private String suffix;
  private String securityMode;
  private String authMethod;
  private String oldAuthMethod;
  private String accessProcedure;
  /**
   * Starts false. setISEELEnabled only ever sets it to true and never back to false.
   */
  private boolean isEeelEnabled;

  /*
   * alternate auth method
   * e.g. if current auth method fails, and there is an altAuthMethod, try this alternate
   */
  private String altAuthMethod;
  private String securityKey;
  private int priority;
  private RecordSource source;
  /**
   * Defaults to Static. setPasswordMode reads the ISEEL flag, so call setISEELEnabled first or the
   * iSeel mode cannot be chosen.
   */
  private PasswordMode passwordMode = PasswordMode.Static;
  
  /**
   * whether the network broadcasts its SSID
   */
  private boolean broadcast = true;
  
  // directoryId associated to this network record
  private String directoryId;
  
  /**
   * Null unless set. clone copies it only when present.
   */
  private FhisAuthConfig fhis2AuthConfig;
  
  // the prp supported auth config
  private List<PrpAuthConfig> prpAuthConfigs = new ArrayList<PrpAuthConfig>();
  
  // If Eap method is part of the Network record authentication, this field 
  // holds the inner tunnel format and related information, it is null if it is not used.
  private EapConfig eapConfig;
  
  private boolean gatewayReturnedUrlFlag = false; // default is set to false
  
  // local content url
  private String localContentUrl = "";
  
  // the list separated by comma etc.
  private String[] supportedPrefixList;
  /**
   * Both lists are null when never set or set to a blank string.
   */
  private String[] supportedSuffixList;
  
  // the common rate selector
  private String commonRateSelector;
  
  
  private boolean enabled = true;
  
 
  
  /**
   * get the accessProcedure method attribute.
   * @null if there was no attribute
   */
  public String getAccessProcedure()
  {
    return accessProcedure;
  }  

  /**
   * get the alternate authentication method attribute.
   * @null if there was no attribute
   */
  public String getAltAuthMethod()
  {
    return altAuthMethod;
  }

  
  /**
   * Returns a textual representation of the prefix, 
   * suffix, auth method, security mode, security key and password mode.
   * @return
   */
  public String getAuthInfo(){
    // Null fields print as "null". Example: prefix "a", suffix "b", method "PAP", mode "2048", key
    // "k" gives "a:b:PAP:2048:k:Static".
    return String.format("%s:%s:%s:%s:%s:%s", prefix, suffix, authMethod, securityMode, securityKey, passwordMode.toString());
  }

  /**
   * Get the authMethod attribute. 
   * @return null if there was no attribute
   */
  public String getAuthMethod()
  {
    return authMethod;
  }

  /**
   * @return the broadcast
   */
  public boolean getBroadcast() {
    return broadcast;
  }
  
  public String getCommonRateSelector() {
    return commonRateSelector;
  }
  
  /**
   * @return the directoryId
   */
  public String getDirectoryId() {
    return directoryId;
  }

  /**
   * Get the EAPConfig attribute
   * @return if EAP is in the authentication method, this returns EAPConfig else, null.
   */
  public EapConfig getEapConfig() {
    return eapConfig;
  }
  
  public FhisAuthConfig getFHIS2AuthConfig() {
    return fhis2AuthConfig;
  }

  /**
   * @return the gatewayReturnedUrlFlag
   */
  public boolean getGatewayReturnedURLFlag() {
    return gatewayReturnedUrlFlag;
  }
  /**
   * @return the localContentUrl
   */
  public String getLocalContentURL() {
    return localContentUrl;
  }

  public String getOldAuthMethod() {
    return oldAuthMethod;
  }

  /**
   * A new list is returned, so callers can add or remove items without touching this record. The
   * elements are shared, and PrpAuthConfig has only final fields.
   */
  public List<PrpAuthConfig> getPRPAuthConfigs() {
    // TODO Return deep copies
    return new ArrayList<PrpAuthConfig>(prpAuthConfigs);
  }
  
  /**
   * @return the passwordMode
   */
  public PasswordMode getPasswordMode() {
    return passwordMode;
  }

  /**
   * Get the prefix attribute.
   * @return null if there was no attribute.
   */
  public String getPrefix()
  {
    return prefix;
  }

  public int getPriority() {
    return priority;
  }

  /**
   * Get the security key attribute
   * @null if there was no attribute
   */
  public String getSecurityKey()
  {
    return securityKey;
  }

  /**
   * Get the security mode attribute.
   * @return null if there was no attribute
   */
  public String getSecurityMode() {
    return securityMode;
  }
  
  /**
   * A null or empty list gives "[]". Otherwise the result is sorted, e.g. {"b","a"} gives "[a,
   * b]".
   */
  public String getSortedPrefixListStrRepresentation(){
    return sortedJoin(supportedPrefixList);
  }
  public String getSortedSuffixListStrRepresentation(){
    return sortedJoin(supportedSuffixList);
  }
  
  /**
   * Get the source of the network record.
   * @return the source
   */
  public RecordSource getSource() {
    return source;
  }
  
  /**
   * Get the ssid attribute
   * @null if there was no attribute
   */
  public String getSsid()
  {
    return ssid;
  }
  
  /**
   * Get the suffix attribute
   * @null if there was no attribute
   */
  public String getSuffix()
  {
    return suffix;
  }
  
  /**
   * @return the supportedPrefixList
   */
  public String[] getSupportedPrefixList() {
    // The stored array itself is returned, so changing its elements changes this record.
    return supportedPrefixList;
  }
  
  /**
   * @return the supportedSuffixList
   */
  public String[] getSupportedSuffixList() {
    return supportedSuffixList;
  }
  /**
   * check to see if authentication is using 8021X
   * @return true if using 8021X; false otherwise
   */
  public boolean is8021X() {
    // Parses the mode as a decimal integer and tests it against the mask. For example, 2048
    // (0x800) passes and 1 does not. A null or non-numeric mode throws NumberFormatException,
    // which is caught and gives false.
    try {
      if ((Integer.valueOf(securityMode) & 0xccc) > 0)
      return true;
    }
    catch (NumberFormatException nfe) {
      return false;
    }
    return false;
  }
  
  public boolean isISEELEnabled() {
    return isEeelEnabled;
  }
  
  /**
   * Returns true if the EapConfig is not null and protocol matches on
   * of the supported protocols.
   * @return
   */
  public boolean isSupportedEapProtocol() {
    EapConfig config = getEapConfig();
    if (config != null) {
      String protocol = config.getProtocol();
      if (protocol != null) {
        // Case-insensitive exact match against three names. Any other protocol, a null protocol or
        // a missing EapConfig gives false.
        if (protocol.compareToIgnoreCase("PEAP-MSCHAPV2") == 0 
              || protocol.compareToIgnoreCase("TTLS-MSCHAPV2") == 0
                || protocol.compareToIgnoreCase("TTLS-PAP") == 0)
          return true;
      }
    }
    return false;
  }
  
  /**
   * set the access procedure.
   * @param accessProcedure the accessProcedure
   */
  public void setAccessProcedure(String accessProcedure)
  {
    this.accessProcedure = accessProcedure;
  }
  /**
   * set the authentication method.
   * @param authMethod the authMethod to set
   */
  public void setAuthMethod(String authMethod)
  {
    this.authMethod = authMethod;
  }
  
  /**
   * Set the broadcast boolean. Default value is TRUE.
   * @param broadcast the broadcast to set
   */
  public void setBroadcast(String broadcast) {
    // Null or empty means broadcast, as does "true" in any case. Any other value, e.g. "1", means
    // not broadcast.
    this.broadcast = StringUtils.isNullOrEmpty(broadcast) || broadcast.equalsIgnoreCase("true");
  }
  
  /**
   * @param commonRateSelector the commonRateSelector to set
   */
  public void setCommonRateSelector(String commonRateSelector) {
    this.commonRateSelector = commonRateSelector;
  }
  /**
   * @param directoryId the directoryId to set
   */
  public void setDirectoryId(String directoryId) {
    this.directoryId = directoryId;
  }
  
  /**
   * Set EAP Configuration
   */
  public void setEapConfig(EapConfig config) {
    eapConfig = config;
  }
  
  public void setFHIS2AuthConfig(FhisAuthConfig config) {
    fhis2AuthConfig = config;
  }
  
  /**
   * set gatewayreturnedurlflag from string to boolean primitive. Default value is FALSE.
   * @param gatewayreturnedurlflag the gatewayreturnedurlflag to set
   */
  public void setGatewayReturnedURLFlag(String gatewayreturnedurlflag) {
    Logger2.d("SMC.IpassNwRecord", "gateway returned url bool is set to " + gatewayreturnedurlflag);
    // Only "true" in any case sets the flag. The argument must be non-null because
    // equalsIgnoreCase is called on it.
    this.gatewayReturnedUrlFlag = gatewayreturnedurlflag.equalsIgnoreCase("TRUE");
  }
  
  /**
   * cache the status of iseel, for this network.
   * @param capabilities the profile capabilities
   * @param isISEELEnabled the iseel value from the network list, "1" when enabled
   */
  public void setISEELEnabled(ProfileCapabilities capabilities, String isISEELEnabled) {
    // Does nothing unless the profile supports ISEEL. The value is trimmed first, so " 1 " counts
    // as enabled, and it must then be non-null.
    if (capabilities.getProfileISEELSupported()) {
      isISEELEnabled = isISEELEnabled.trim();
      // skip the int conversion for an empty value
      if (!StringUtils.isNullOrEmpty(isISEELEnabled) && 1 == Conversions.getInteger(isISEELEnabled))
        this.isEeelEnabled = true;
    }
  }
  
  /**
   * set localContentUrl attribute. 
   * @param localContentUrl the localContentUrl to set
   */
  public void setLocalContentURL(String localContentUrl) {
    this.localContentUrl = localContentUrl;
  }
  
  /**
   * Set password mode.
   * Use dynamic password if it is set in policy
   * Use ISeel if it is enabled for this network
   * If neither of the two, use static password
   * @param policy the password policy
   */
  public void setPasswordMode(CredentialStore policy) {
    // default
    this.passwordMode = PasswordMode.Static;
    // if supports password
    if (policy.canDoDynamicPasswordAuth()) {
      // Dynamic password takes precedence: a network that also has ISEEL enabled still gets
      // DynPwd.
      this.passwordMode = PasswordMode.DynPwd;
    } 
    else if (this.isEeelEnabled) {
      this.passwordMode = PasswordMode.iSeel;
    }
  } 
  
  /**
   * Set the prefix attribute
   * @param prefix the prefix to set
   */
  public void setPrefix(String prefix)
  {
    this.prefix = prefix;
  }
  
  public void setPriority(int priority) {
    this.priority = priority;
  }
  
  /**
   * Set the security key attribute
   * @param securityKey the securityKey to set
   */
  public void setSecurityKey(String securityKey)
  {
    this.securityKey = securityKey;
  }
  /**
   * Set the security mode attribute.
   * @param securityMode the securityMode to set
   */
  public void setSecurityMode(String securityMode) {
    this.securityMode = securityMode;
  }
  /**
   * Set the enum value for source
   * @param source the source to set
   */
  public void setSource(RecordSource source) {
    this.source = source;
  }
  
  /**
   * Set the ssid attribute
   * @param ssid A valid SSID of a wifi network
   */
  public void setSsid(String ssid)
  {
    this.ssid = ssid;
  }
  
  /**
   * Set the suffix attribute
   * @param suffix the suffix to set
   */
  public void setSuffix(String suffix)
  {
    this.suffix = suffix;
  }
  
  /**
   * Set the supportedPrefixList string array.
   * @param supportedPrefixList the supportedPrefixList to set
   */
  public void setSupportedPrefixList(String supportedPrefixList) {
    // The argument must be non-null. split drops trailing empty items, so "a,b," gives ["a","b"],
    // "a,,b" keeps the empty middle item, and items are not trimmed.
    if (supportedPrefixList.trim().length() > 0)
      this.supportedPrefixList = supportedPrefixList.split(",");
    else
      this.supportedPrefixList = null;
  }
  
  /**
   * Set the supportedSuffixList string array.
   * @param supportedSuffixList the supportedSuffixList to set
   */
  public void setSupportedSuffixList(String supportedSuffixList) {
    if (supportedSuffixList.trim().length() > 0)
      this.supportedSuffixList = supportedSuffixList.split(",");
    else
      this.supportedSuffixList = null;
  }
 
  @Override
  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("\nWifiNetworkRecord [");
    buf.append("\n   Prefix               = ");
    buf.append(prefix);
    buf.append("\n   Suffix               = ");
    buf.append(suffix);
    buf.append("\n   Security             = ");
    buf.append(securityMode);
    buf.append("\n   AuthMethod           = ");
    buf.append(authMethod);
    buf.append("\n   OldAuthMethod        = ");
    buf.append(oldAuthMethod);
    buf.append("\n   AccessProcedure      = ");
    buf.append(accessProcedure);
    buf.append("\n   AltAuthMethod        = ");
    buf.append(altAuthMethod);
    buf.append("\n   SecurityKey          = ");
    buf.append(securityKey);
    buf.append("\n   IsEnabled            = ");
    buf.append(enabled);
    buf.append("\n   SupportedPrefixList  = ");
    buf.append(getSortedPrefixListStrRepresentation());
    buf.append("\n   SupportedSuffixList  = ");
    buf.append(getSortedSuffixListStrRepresentation());
    buf.append("\n   ISEELEnabled         = ");
    buf.append(isEeelEnabled);
    buf.append("\n   PasswordMode         = ");
    buf.append(passwordMode.toString());
    if (eapConfig != null) {
      // The EAP section is appended only when the security mode is exactly 2048.
      try {
        int nSecurityMode = Integer.valueOf(securityMode);
        if (nSecurityMode == 2048)
          buf.append(eapConfig.toString());
      }
      catch (NumberFormatException nfe) {
        // not a numeric security mode, so the EAP section is not appended
      }
    }
    buf.append("\n]");
    return buf.toString();
  }

  /**
   * Joins the given strings. Sorts a copy of the array, leaving
   * the original unchanged.
   * @param items
   * @return
   */
  private String sortedJoin(String[] items) {
    // Sorting a copy keeps the stored order unchanged for getSupportedPrefixList and
    // getSupportedSuffixList.
    String result = "[]";
    if (items != null && items.length > 0) {
      String[] tmp = Arrays.copyOf(items, items.length);
      Arrays.sort(tmp);
      result = Arrays.toString(tmp);
    }
    return result;
  }
  /**
   *  Update the access timestamp.
   *  Used by the garbage collector
   */
  public void updateAccessTime() {
    lastAccessTime = System.currentTimeMillis();    
  }
  
  /**
   * Built with the no-arg constructor instead of super.clone, so the class does not need
   * Cloneable. The constructor's fresh access time is overwritten below with the original's.
   */
  @Override
  protected WifiNetworkRecord clone() {
    // Must make deep copies of all data members.
    WifiNetworkRecord theClone = new WifiNetworkRecord();

    // Immutable data members, no need for deep copies
    theClone.ssid = ssid;
    theClone.prefix = prefix;
    theClone.suffix = suffix;
    theClone.securityMode = securityMode;
    theClone.securityKey = securityKey;
    theClone.authMethod = this.authMethod;
    theClone.oldAuthMethod = oldAuthMethod;
    theClone.accessProcedure = accessProcedure;
    theClone.isEeelEnabled = isEeelEnabled;
    theClone.altAuthMethod = altAuthMethod;

    // Enums are immutable and therefore no need for a deep copy.
    theClone.lastAccessTime = lastAccessTime;
    theClone.priority = priority;
    theClone.source = source;
    theClone.passwordMode = passwordMode;

    theClone.broadcast = broadcast;

    theClone.directoryId = directoryId;

    // Deep copies of objects
    if (fhis2AuthConfig != null)
      theClone.fhis2AuthConfig = fhis2AuthConfig.clone();
    
    // Deep copy prp auth configs
    for (PrpAuthConfig prpConfig : prpAuthConfigs) {
      // Each PrpAuthConfig is copied, so the clone's list can be changed independently.
      theClone.prpAuthConfigs.add(prpConfig.clone());
    }

    // Immutable data member, don't need a deep copy
    if (eapConfig != null) {
      theClone.eapConfig = new EapConfig(
          eapConfig.account,
          eapConfig.protocol,
          eapConfig.authenticationMethod, 
          eapConfig.innerTunnelFormat,
          eapConfig.outerTunnelFormat,
          eapConfig.concatenatedServerNames, 
          eapConfig.concatenatedTrustedCAs, 
          eapConfig.caFileName,
          eapConfig.validateServerCertificate);
    } else {
      eapConfig = null;
    }

    theClone.gatewayReturnedUrlFlag = gatewayReturnedUrlFlag;
    theClone.localContentUrl = localContentUrl;

    // use references to arrays of String, these should really be collections.
    theClone.supportedPrefixList = this.supportedPrefixList;
    theClone.supportedSuffixList = this.supportedSuffixList;

    theClone.commonRateSelector = commonRateSelector;
    
    theClone.enabled = enabled;
    return theClone;
  }

  public WifiNetworkRecord() {
    // New records start with the current time as their last access time.
    updateAccessTime();
  }
  /**
   * @param _ssid
   * @param prefix
   * @param suffix
   * @param authMethod
   * @param altAuthMethod
   * @param securityMode
   * @param securityKey
   * @param source
   * @param priority
   * @param directoryId
   * @param protocolName
   * @param accessProcedure
   */
  public WifiNetworkRecord(String _ssid, String prefix, String suffix, String authMethod,
         String altAuthMethod, String securityMode, String securityKey, 
         RecordSource source, int priority, String directoryId, String protocolName, 
         String accessProcedure) {
    updateAccessTime();
    this.ssid = _ssid;
    this.prefix = prefix;
    this.suffix = suffix;
    this.authMethod = authMethod;
    this.altAuthMethod = altAuthMethod;
    this.securityMode = securityMode;
    this.securityKey = securityKey;
    this.source = source;
    this.priority = priority;
    this.directoryId = directoryId;
    // Supported lists start null and ISEEL starts off. Both are filled only through their setters.
    this.supportedPrefixList = null;
    this.supportedSuffixList = null;
    this.isEeelEnabled = false;
    this.accessProcedure = accessProcedure;
  }
  
  /**
   * EAP access method configuration class
   */
  public static class EapConfig implements Serializable {
    /**
     * Construct an object
     * @param _account
     * @param _protocol
     * @param _authenticationMethod
     * @param _innerTunnelFormat
     * @param _outerTunnelFormat
     * @param _concatenatedServerNames
     * @param _concatenatedTrustedCAs
     * @param _caFileName
     * @param _validateServerCertificate
     */
    public EapConfig (String _account, String _protocol, String _authenticationMethod, 
        InnerTunnelFormat _innerTunnelFormat, InnerFormat _outerTunnelFormat, String _concatenatedServerNames, 
        String _concatenatedTrustedCAs, String _caFileName, boolean _validateServerCertificate)
    {
      account = _account;
      protocol = _protocol;
      caFileName = _caFileName;
      authenticationMethod = _authenticationMethod;
      concatenatedServerNames = _concatenatedServerNames;
      concatenatedTrustedCAs = _concatenatedTrustedCAs;
      innerTunnelFormat = _innerTunnelFormat;
      outerTunnelFormat = _outerTunnelFormat;
      validateServerCertificate = _validateServerCertificate;
      
      // split takes a regex, so "|" is escaped to split on the literal bar, e.g. "a|b" gives
      // ["a","b"]. Null or blank input leaves the list null.
      if (_concatenatedServerNames != null && _concatenatedServerNames.trim().length() > 0)
      {
        serverNameList = _concatenatedServerNames.split("\\|");
      }
      
      if (_concatenatedTrustedCAs != null && _concatenatedTrustedCAs.trim().length() > 0)
      {
        trustedCAList = _concatenatedTrustedCAs.split("\\|");
      }
    }
    
    /** account string **/
    private String account;
    
    /** protocol name containing both inner and outer tunnel authentication information, 
     * they are in the same protocolName, e.g. PEAP-MSCHAPv2*/
    private String protocol;
    
    /** CA certificate File Name **/
    private String caFileName;
    
    /** authentication method **/
    private String authenticationMethod;
    
    /** inner tunnel format **/
    private InnerTunnelFormat innerTunnelFormat;

    /** outer tunnel format **/
    private InnerFormat outerTunnelFormat;

    /** concatenated server names **/
    private String concatenatedServerNames;
    
    /** concatenated trusted CAs ( separated by "|") **/
    private String concatenatedTrustedCAs;

    /** the actual list of server names **/
    private String[] serverNameList;

    /** the actual list of trusted CAs **/
    private String[] trustedCAList;
    
    /** Flag to indicate whether the server certificate is to be validated **/
    private boolean validateServerCertificate;
    
    
    /**
     * Get the account string
     * @return account string
     */
    public String getAccount() {
      return account;
    }
    
    
    /**
     * @return the authenticationMethod
     */
    public String getAuthenticationMethod() {
      return authenticationMethod;
    }
    
    /**
     * Get the certificate file name
     * @return caFileName 
     */
    @Deprecated
    public String getCaFileName() {
      return caFileName;
    }
    
    /**
     * Get the concatenated server names attribute
     * @return concatenated server names
     */
    public String getConcatenatedServerNames() {
      return concatenatedServerNames;
    }
    
    /**
     * Get the concatenated trusted CAs
     * @return concatenatedTrustedCAs
     */
    public String getConcatenatedTrustedCAs() {
      return concatenatedTrustedCAs;
    }
    
    /**
     * Get the inner tunnel format
     * @return the innerTunnelformat
     */
    public InnerTunnelFormat getInnerTunnelFormat() {
      return innerTunnelFormat;
    }
    
    
    /**
     * Returning true if validation of the server name or trusted CA is required.
     * @return the validate server certificate flag
     */
    public boolean getIsValidateServerCertificate() {
      return validateServerCertificate;
    }
    
    
    /**
     * Get the outer tunnel format
     * @return the outerTunnelformat
     */
    public InnerFormat getOuterTunnelFormat() {
      return outerTunnelFormat;
    }
    /**
     * Get the protocol string
     * @return protocol string
     */
    public String getProtocol() {
      return protocol;
    }
    
    /**
     * Get concatenated server names as a list 
     * @return serverNameList
     */
    public String[] getServerNameList() {
      return serverNameList;
    }
    
    /**
     * Get concatenated trusted CAs as a list 
     * @return trustedCAList
     */
    public String[] getTrustedCAList() {
      return trustedCAList;
    }
    
  
    /**
     * @param validateServerCertificate the validateServerCertificate to set
     */
    public void setValidateServerCertificate(boolean validateServerCertificate) {
      this.validateServerCertificate = validateServerCertificate;

    }
    
    @Override
    public String toString()
    {
      StringBuffer buf = new StringBuffer();
      buf.append("\n   Protocol             = ");
      buf.append(protocol);
      
      // The CA file and account appear only when non-empty. Server names and trusted CAs appear
      // only when validation is on.
      if (!StringUtils.isNullOrEmpty(caFileName))
      {
        buf.append("\n   CA certificate       = ");
        buf.append(caFileName);
      }
      if (!StringUtils.isNullOrEmpty(account))
    {
      buf.append("\n   Account       =");
      buf.append(account);
    }
      if (validateServerCertificate)
      {
        if (concatenatedServerNames != null)
        {
          buf.append("\n   Server Names     = ");
          buf.append(concatenatedServerNames);
        }
        if (concatenatedTrustedCAs != null)
        {
          buf.append("\n   Trusted CA       = ");
          buf.append(concatenatedTrustedCAs);
        }
      }
  
      return buf.toString();
    }
    
  } // EapConfig
  
  /**
   * Blob ids are kept in a set, so duplicates collapse. getBlobIds returns a new list whose order
   * follows the HashSet and is not guaranteed.
   */
  public static class FhisAuthConfig implements Serializable {

    private final Set<Long> blobIds = new HashSet<Long>();
    private boolean useWildcard = false;
    public FhisAuthConfig() {
    }
    
    public void addBlobId(long id) {
      // Adding an id that is already present has no effect.
      blobIds.add(id);
    }
    
    public List<Long> getBlobIds() {
      return new ArrayList<Long>(blobIds);
    }
    
    public void setUseWildcard(boolean useWildcard) {
      this.useWildcard = useWildcard;
    }
    
    public boolean useWildcard() {
      return useWildcard;
    }
    
    @Override
    public FhisAuthConfig clone() {
      FhisAuthConfig theClone = new FhisAuthConfig();
      // Long values are immutable, so copying the set's contents gives a fully independent copy.
      theClone.blobIds.addAll(this.blobIds);
      theClone.useWildcard = useWildcard;
      return theClone;
    }
  } // FhisAuthConfig
  
  // PRP auth config class
  public static class PrpAuthConfig implements Serializable {
    /**
     * All fields are final, so an instance never changes after construction. clone therefore only
     * needs to build an equal instance.
     */
    private final String blob;
    private final String uidType;
    private final String uid;
    private final boolean wildcard;
    
    public PrpAuthConfig(String blob, String uidType, String uid, boolean wildcard) {
      this.blob = blob;
      this.uidType = uidType;
      this.uid = uid;
      this.wildcard = wildcard;
    }
    
    public String getBlob() {
      return blob;
    }
    
    public String getUid() {
      return uid;
    }
    
    public String getUidType() {
      return uidType;
    }
    
    public boolean isWildcard() {
      return wildcard;
    }
    @Override
    public PrpAuthConfig clone() {
      return new PrpAuthConfig(blob, uidType, uid, wildcard);
    }
  } // PRPAuthConfig
} // WifiNetworkRecord
