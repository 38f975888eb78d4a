/*
 * Reads an accounts XML document one pull-parser event at a time in processXml, matching the
 * current element against fixed element paths with isCurrentPath. An opening tag can record
 * ResourceID and ResourceFile attributes into resourceMap, flag whether a display text comes from
 * a resource, mark the domain as configured, or enable ACA. A closing tag reads the element's text
 * or boolean into a settings field. Every field starts with a default and changes only when its
 * element appears, so a document without that element leaves the default in place.
 * setUpAutoAssignedAccounts can later overwrite several of the parsed values, and the getters
 * expose the final state.
 */
package app.connectivity.profile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.util.StringUtils;

/**
 * Parses the Accounts XML about account information
 */
public class AccountsParser extends BaseXmlParser {

  public static final ConfigFileId accountsRoot = new ConfigFileId("Accounts", "XML");
  /**
   * Overwritten on every attribute read, so after a display text or description opening tag it
   * holds that element's ResourceFile value, which may be null when the attribute is missing.
   */
  String lastAttributeValue;
  /**
   * Each array names the elements from the Accounts root down to the element it identifies;
   * processXml tests these against the parser's current position.
   */
  private final String[] accountPath = {"Accounts", "Account"};
  private final String[] displayTextPath = {"Accounts", "Account", "DisplayText"};
  private final String[] descriptionPath = {"Accounts", "Account", "Description"};
  private final String[] showPath =
      {"Accounts", "Account", "Attributes", "Prefix", "Display", "Show"};
  private final String[] allowModifyPath =
      {"Accounts", "Account", "Attributes", "Prefix", "Display", "AllowModify"};
  private final String[] prefixDisplayTextPath =
      {"Accounts", "Account", "Attributes", "Prefix", "Display", "DisplayText"};
  private final String[] prefixDefaultPath =
      {"Accounts", "Account", "Attributes", "Prefix", "DefaultValue"};
  private final String[] usernameDefaultPath =
      {"Accounts", "Account", "Attributes", "Username", "DefaultValue"};
  private final String[] passwordDefaultPath =
      {"Accounts", "Account", "Attributes", "Password", "DefaultValue"};
  /**
   * Only the opening of this element matters: its START_TAG sets domainConfigured, whatever the
   * element contains.
   */
  private final String[] domainPath =
      {"Accounts", "Account", "Attributes", "Domain"};
  private final String[] domainListValuePath =
      {"Accounts", "Account", "Attributes", "Domain", "List", "Value"};
  private final String[] domainShowPath =
      {"Accounts", "Account", "Attributes", "Domain", "Display", "Show"};
  private final String[] authFormatPath =
      {"Accounts", "Account", "Attributes", "AuthFormat"};
  private final String[] usernameAllowModifyPath =
      {"Accounts", "Account", "Attributes", "Username", "Display", "AllowModify"};
  private final String[] domainAllowModifyPath =
      {"Accounts", "Account", "Attributes", "Domain", "Display", "AllowModify"};
  private final String[] passwordAllowModifyPath =
      {"Accounts", "Account", "Attributes", "Password", "Display", "AllowModify"};
  private final String[] allowEditCachePath =
      {"Accounts", "Account", "Attributes", "Password", "Cache", "AllowEditCache"};
  private final String[] usernameDisplayTextPath =
      {"Accounts", "Account", "Attributes", "Username", "Display", "DisplayText"};
  private final String[] domainDisplayTextPath =
      {"Accounts", "Account", "Attributes", "Domain", "Display", "DisplayText"};
  private final String[] passwordDisplayTextPath =
      {"Accounts", "Account", "Attributes", "Password", "Display", "DisplayText"};
  /**
   * Unlike the other paths, PreAuthValidation and ACA sit directly under Accounts rather than
   * under an Account element.
   */
  private final String[] preAuthValidationPath =
      {"Accounts", "PreAuthValidation"};
  private final String[] acaPath = {"Accounts", "ACA"};

  /**
   * Replaced by the text of the Prefix DefaultValue element when one closes; stays empty
   * otherwise.
   */
  private String prefix = "";
  /**
   * Each closing Domain/List/Value element appends its text in document order, and nothing clears
   * the list, so duplicate values are kept.
   */
  private ArrayList<String> domainList = new ArrayList<String>();
  /**
   * These defaults hold when no matching element is present; all are true except
   * allowModifyPrefix, which starts false.
   */
  private boolean showDomain = true;
  private boolean allowModifyUsername = true;
  private boolean allowModifyDomain = true;
  private boolean allowModifyPassword = true;
  private boolean allowModifyPrefix = false;
  private boolean allowEditCache = true;
  /**
   * Set when a DisplayText element opens and read when the same element closes, so the START_TAG
   * handling must run before the END_TAG handling for that element.
   */
  private boolean usernameUsesResource = false;
  private boolean passwordUsesResource = false;
  private boolean domainUsesResource = false;
  private String usernameDefaultValue = "";
  private String passwordDefaultValue = "";
  /**
   * Default format used when no AuthFormat element is parsed.
   */
  private String authFormat = "%a%u@%d";
  private String resourceFilename = "";
  /**
   * Becomes true as soon as a Domain element opens, even if that element is empty.
   */
  private boolean domainConfigured = false;

  // Pre-Authentication Validation
  private boolean preAuthValidationEnabled = false;

  // Auto Credential Assignment
  private boolean acaEnabled = false;

  /**
   * Keyed by the fixed names "Username", "Domain", "Password", "Description" and "Prefix"; a later
   * element with the same key replaces the earlier entry, so with several Account elements the
   * last one wins.
   */
  Map<String, ResourceEntry> resourceMap = new HashMap<String, ResourceEntry>();

  /**
   * Get attribute value into string
   *
   * @param parser
   * @param localName
   * @return attribute value string
   */
  private String getAttributeValue(XmlPullParser parser, String localName) {
    // A null namespace looks the attribute up by local name alone, and the XmlPullParser contract
    // returns null when the attribute is absent.
    return parser.getAttributeValue(null, localName);
  }

  public boolean allowEditCache() {
    return allowEditCache;
  }

  public boolean allowModifyDomain() {
    return allowModifyDomain;
  }

  public boolean allowModifyPassword() {
    return allowModifyPassword;
  }

  /** Whether PrefixModification is allowed */
  public boolean allowModifyPrefix() {
    return allowModifyPrefix;
  }

  public boolean allowModifyUsername() {
    return allowModifyUsername;
  }

  /**
   * @return the authFormat
   */
  public String getAuthFormat() {
    return authFormat;
  }

  /**
   * @return list of domains
   */
  public ArrayList<String> getDomainList() {
    // Returns the parser's own list rather than a copy, so changes made by a caller show up in
    // later calls.
    return domainList;
  }

  /**
   * @return if aca is enabled
   */
  public boolean getIsAcaEnabled() {
    return acaEnabled;
  }

  /**
   * @return if pre-authentication validation enabled
   */
  public boolean getIsPreAuthValidationEnabled() {
    return preAuthValidationEnabled;
  }

  /**
   * @return the prefix
   */
  public String getPrefix() {
    return prefix;
  }

  /**
   * @return the resourceFilename
   */
  public String getResourceFilename() {
    return resourceFilename;
  }

  /**
   * @return whether domain is configured
   */
  public boolean isDomainConfigured() {
    return domainConfigured;
  }

  public String passwordDefaultValue() {
    return passwordDefaultValue;
  }

  /**
   * This method processes callbacks from the XML parser for each event in the XML. START_TAG and
   * END_TAG events are of interest.
   *
   * @param parser the XML parser
   * @return the boolean
   * @throws IOException, XmlPullParserException
   */
  @Override
  protected boolean processXml(XmlPullParser parser)
      throws IOException, XmlPullParserException {
    // Only START_TAG and END_TAG are handled; any other event type falls through the switch and is
    // still accepted.
    int eventType = parser.getEventType();
    switch (eventType) {
      case XmlPullParser.END_TAG:
        // Closing tags are where element text becomes available, so every value that comes from
        // element content is read in this branch.
        if (isCurrentPath(prefixDefaultPath)) {
          prefix = getText();
        } else if (isCurrentPath(domainListValuePath)) {
          domainList.add(getText());
        } else if (isCurrentPath(domainShowPath)) {
          // Reads the Domain Display Show flag that showDomain() later returns.
          showDomain = getBoolean();
        } else if (isCurrentPath(usernameAllowModifyPath)) {
          allowModifyUsername = getBoolean();
        } else if (isCurrentPath(domainAllowModifyPath)) {
          allowModifyDomain = getBoolean();
        } else if (isCurrentPath(passwordAllowModifyPath)) {
          allowModifyPassword = getBoolean();
        } else if (isCurrentPath(showPath)) {
          getBoolean();
        } else if (isCurrentPath(allowModifyPath)) {
          allowModifyPrefix = getBoolean();
        } else if (isCurrentPath(prefixDisplayTextPath)) {
          getText();
        } else if (isCurrentPath(usernameDefaultPath)) {
          usernameDefaultValue = getText();
        } else if (isCurrentPath(passwordDefaultPath)) {
          passwordDefaultValue = getText();
        } else if (isCurrentPath(usernameDisplayTextPath)) {
          if (!usernameUsesResource) {
            getText();
          }
        } else if (isCurrentPath(domainDisplayTextPath)) {
          if (!domainUsesResource) {
            getText();
          }
        } else if (isCurrentPath(passwordDisplayTextPath)) {
          if (!passwordUsesResource) {
            getText();
          }
        } else if (isCurrentPath(allowEditCachePath)) {
          allowEditCache = getBoolean();
        } else if (isCurrentPath(authFormatPath)) {
          // Replaces the "%a%u@%d" default with the document's own format text.
          authFormat = getText();
        } else if (isCurrentPath(displayTextPath)) {
          getText();
        } else if (isCurrentPath(descriptionPath)) {
          getText();
        } else if (isCurrentPath(preAuthValidationPath)) {
          preAuthValidationEnabled = false;
          preAuthValidationEnabled = getBoolean();
        }
        break;
      case XmlPullParser.START_TAG: {

        if (isCurrentPath(usernameDisplayTextPath)) {
          // Records the result of useDefaultResourceValue so the matching END_TAG can decide
          // whether to read the element's text.
          usernameUsesResource = useDefaultResourceValue(parser);
          ResourceEntry resource = new ResourceEntry();

          lastAttributeValue = getAttributeValue(parser, "ResourceID");
          resource.setResourceId(lastAttributeValue);

          lastAttributeValue = getAttributeValue(parser, "ResourceFile");
          resource.setResourceFileName(lastAttributeValue);
          // resourceFilename is taken only from the Username display text, not from the Domain,
          // Password, Description or Prefix entries.
          resourceFilename = lastAttributeValue;

          // Each Username display text replaces any earlier "Username" entry in resourceMap.
          resourceMap.put("Username", resource);
        } else if (isCurrentPath(domainDisplayTextPath)) {
          domainUsesResource = useDefaultResourceValue(parser);
          ResourceEntry resource = new ResourceEntry();

          lastAttributeValue = getAttributeValue(parser, "ResourceID");
          resource.setResourceId(lastAttributeValue);

          lastAttributeValue = getAttributeValue(parser, "ResourceFile");
          resource.setResourceFileName(lastAttributeValue);

          resourceMap.put("Domain", resource);
        } else if (isCurrentPath(passwordDisplayTextPath)) {
          passwordUsesResource = useDefaultResourceValue(parser);
          ResourceEntry resource = new ResourceEntry();

          lastAttributeValue = getAttributeValue(parser, "ResourceID");
          resource.setResourceId(lastAttributeValue);

          lastAttributeValue = getAttributeValue(parser, "ResourceFile");
          resource.setResourceFileName(lastAttributeValue);

          resourceMap.put("Password", resource);
        } else if (isCurrentPath(accountPath)) {
          getAttributeValue(parser, "Name");

        } else if (isCurrentPath(descriptionPath)) {
          ResourceEntry resource = new ResourceEntry();

          lastAttributeValue = getAttributeValue(parser, "ResourceID");
          resource.setResourceId(lastAttributeValue);

          lastAttributeValue = getAttributeValue(parser, "ResourceFile");
          resource.setResourceFileName(lastAttributeValue);

          resourceMap.put("Description", resource);
        } else if (isCurrentPath(domainPath)) {
          // Domain presence is recorded at the opening tag, so isDomainConfigured() turns true
          // even when the Domain element holds no children.
          domainConfigured = true;
        } else if (isCurrentPath(prefixDisplayTextPath)) {
          useDefaultResourceValue(parser);
          ResourceEntry resource = new ResourceEntry();

          lastAttributeValue = getAttributeValue(parser, "ResourceID");
          resource.setResourceId(lastAttributeValue);

          lastAttributeValue = getAttributeValue(parser, "ResourceFile");
          resource.setResourceFileName(lastAttributeValue);

          resourceMap.put("Prefix", resource);
        } else if (isCurrentPath(acaPath)) {
          // A missing Enabled attribute yields null, which goes through StringUtils.null2Empty
          // before the comparison; only "yes" in any case sets the flag, and nothing in parsing
          // sets it back to false.
          String value = getAttributeValue(parser, "Enabled");
          value = StringUtils.null2Empty(value);
          if (value.equalsIgnoreCase("yes")) {
            acaEnabled = true;
          }
        }
        break;
      }
    }
    // Always returns true, whatever the event.
    return true;
  }

  /**
   * Overwrites seven fields directly, so calling it after readXML replaces the parsed prefix, auth
   * format, resource file name and the domain, ACA and pre-auth flags; domainList, resourceMap and
   * the username and password settings keep their parsed values.
   */
  public void setUpAutoAssignedAccounts(boolean allowPrefixToBeModified, String prefix,
      boolean isDomainConfigured, boolean aca, boolean preAuthValidation, String authFormat,
      String resourceFilename) {
    this.domainConfigured = isDomainConfigured;
    this.prefix = prefix;
    this.allowModifyPrefix = allowPrefixToBeModified;
    this.acaEnabled = aca;
    this.preAuthValidationEnabled = preAuthValidation;
    this.authFormat = authFormat;
    this.resourceFilename = resourceFilename;
  }

  /**
   * Defaults to true unless a Domain Display Show element set it.
   */
  public boolean showDomain() {
    return showDomain;
  }

  public String usernameDefaultValue() {
    return usernameDefaultValue;
  }
}
