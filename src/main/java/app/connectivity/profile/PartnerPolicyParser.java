/*
 * Turns the roaming alert section of a partner policy into listener calls as start tags arrive:
 * the RoamingAlerts element switches alerts on or off, each Alert registers its prefix and
 * message, and each Exclude inside it is tied to that Alert's prefix. Only start tags are acted
 * on.
 */
package app.connectivity.profile;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads CMPolicy/RoamingAlerts (enabled="true") of PartnerCMPolicy.xml: each Alert (authPrefix,
 * message) and the Exclude children (ssid, authMethod) of networks exempt from that alert.
 */
public class PartnerPolicyParser extends BaseXmlParser {

  public interface PartnerPolicyListener {
    void enableAlerts(boolean enable);

    void addAlert(String authPrefix, String message);

    void exludeNetwork(String authPrefix, String ssid, String auth);
  }

  private final String[] alertsPath = {"CMPolicy", "RoamingAlerts"};
  private final String[] alertPath = {"CMPolicy", "RoamingAlerts", "Alert"};
  private final String[] excludePath = {"CMPolicy", "RoamingAlerts", "Alert", "Exclude"};
  private final PartnerPolicyListener listener;
  /**
   * Prefix of the latest Alert start tag; Exclude children are reported with it because their
   * Alert opens before them.
   */
  private String authPrefix;

  public PartnerPolicyParser(PartnerPolicyListener listener) {
    this.listener = listener;
  }

  @Override
  protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException {
    if (parser.getEventType() != XmlPullParser.START_TAG) {
      return true;
    }
    if (isCurrentPath(alertsPath)) {
      // A missing enabled attribute, or any value other than true in any case, turns alerts off.
      listener.enableAlerts("true".equalsIgnoreCase(parser.getAttributeValue(null, "enabled")));
    } else if (isCurrentPath(alertPath)) {
      authPrefix = parser.getAttributeValue(null, "authPrefix");
      listener.addAlert(authPrefix, parser.getAttributeValue(null, "message"));
    } else if (isCurrentPath(excludePath)) {
      listener.exludeNetwork(authPrefix, parser.getAttributeValue(null, "ssid"),
          parser.getAttributeValue(null, "authMethod"));
    }
    return true;
  }
}
