package app.connectivity.profile;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements a parser for the profile descriptor.
 * It has profile related data, such as the account-id of the form:
 * <Profile id="...">
 * <AccountID>...</AccountID>
 * </Profile>
 */
public class ProfileParser extends BaseXmlParser {

  /**
   * Identifies the profile descriptor as an XML file whose root is Profile.
   */
  public static final ConfigFileId profileRoot = new ConfigFileId("Profile", "XML");

  private String accountId;
  private String platform;
  private String profileId;
  private String version;
  private boolean testProfile;

  // element paths structure:
  private final String[] profilePath = {"Profile"};
  private final String[] accountIdPath = {"Profile", "AccountID"};
  private final String[] namePath = {"Profile", "Name"};
  private final String[] versionPath = {"Profile", "Version"};
  private final String[] statusPath = {"Profile", "Status"};
  private final String[] replacePath = {"Profile", "ReplaceProfile"};
  private final String[] platformPath = {"Profile", "TargetBundle", "Platform"};
  private final String[] targetVersionPath = {"Profile", "TargetBundle", "Version"};

  /** Returns the account id associated with this profile. */
  public String getAccountId() {
    return accountId;
  }

  /** Returns the platform the profile was get for. */
  public String getPlatform() {
    return platform;
  }

  /** Returns the profile id associated with this profile. */
  public String getProfileId() {
    return profileId;
  }

  public String getVersion() {
    return version;
  }

  public boolean isTestProfile() {
    return testProfile;
  }

  /**
   * Values are taken from the last matching element. Fields are never cleared, so reusing this
   * parser on another file keeps earlier values where the new file has no element.
   */
  @Override
  protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException {
    int eventType = parser.getEventType();
    switch (eventType) {
      case XmlPullParser.START_TAG:
        if (isCurrentPath(profilePath)) {
          // The profile id comes from the root element's id attribute and is null if the attribute
          // is absent.
          profileId = parser.getAttributeValue(null, "id");
        }
        break;

      case XmlPullParser.END_TAG:
        if (isCurrentPath(accountIdPath)) {
          accountId = getText();
        } else if (isCurrentPath(namePath)) {
          getText(); // discard value - not used
        } else if (isCurrentPath(versionPath)) {
          version = getText();
        } else if (isCurrentPath(statusPath)) {
          // Only a Status of "test", ignoring case, marks a test profile. Any other status leaves
          // it false.
          testProfile = getText().equalsIgnoreCase("test");
        } else if (isCurrentPath(platformPath)) {
          platform = getText();
        } else if (isCurrentPath(targetVersionPath)) {
          getText(); // discard value - not used
        } else if (isCurrentPath(replacePath)) {
          getText().equalsIgnoreCase("Yes"); // discard value - not used
        }
        break;
    }
    return true;
  }
}
