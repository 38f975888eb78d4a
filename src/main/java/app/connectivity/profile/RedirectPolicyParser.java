/*
 * Reads the redirect policy from start tags only: a Network element sets the current ssid, each
 * enabled AutoRedirect below it adds an ssid:type key to a set, and the NonPortalCuration element
 * sets the vicinity. isAutoRedirectEnabled answers by looking up the same key.
 */
package app.connectivity.profile;

import app.connectivity.util.Conversions;
import app.core.policy.RedirectPolicy.RedirectType;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads CMPolicy/RedirectPolicy/Network (ssid) AutoRedirect children (type AM_I_ON,
 * enabled="true"): the requests whose redirects are followed on that network; and
 * CMPolicy/NonPortalCuration@vicinity, the distance (m) within which a known non-portal network
 * counts as the same place.
 */
public class RedirectPolicyParser extends BaseXmlParser {

  private final String[] networkPath = {"CMPolicy", "RedirectPolicy", "Network"};
  private final String[] redirectPath = {"CMPolicy", "RedirectPolicy", "Network", "AutoRedirect"};
  private final String[] curationPath = {"CMPolicy", "NonPortalCuration"};
  /**
   * Keys of the form ssid:TYPE; the type is upper-cased with the US locale when stored, so
   * type="am_i_on" under ssid Lobby gives the key Lobby:AM_I_ON.
   */
  private final Set<String> enabled = new HashSet<String>();
  private double nonPortalVicinity;
  /**
   * Ssid of the latest Network start tag; AutoRedirect children are keyed with it.
   */
  private String ssid;

  public boolean isAutoRedirectEnabled(String ssid, RedirectType type) {
    return enabled.contains(ssid + ":" + type);
  }

  public double getNonPortalVicinity() {
    return nonPortalVicinity;
  }

  @Override
  protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException {
    if (parser.getEventType() != XmlPullParser.START_TAG) {
      return true;
    }
    if (isCurrentPath(networkPath)) {
      ssid = parser.getAttributeValue(null, "ssid");
    } else if (isCurrentPath(redirectPath)) {
      String type = parser.getAttributeValue(null, "type");
      if (type != null && "true".equalsIgnoreCase(parser.getAttributeValue(null, "enabled"))) {
        enabled.add(ssid + ":" + type.toUpperCase(Locale.US));
      }
    } else if (isCurrentPath(curationPath)) {
      nonPortalVicinity = Conversions.getFloat(parser.getAttributeValue(null, "vicinity"));
    }
    return true;
  }
}
