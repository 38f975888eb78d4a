/*
 * Forwards SSL error rules to the listener as their start tags arrive: a Network element sets the
 * current ssid, and each SslError below it is reported with that ssid in the host argument, its
 * mapped type and its ignore flag.
 */
package app.connectivity.profile;

import app.policy.SslErrorPolicy.SslErrorType;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads CMPolicy/SslErrorPolicy/Network (by its ssid attribute): each SslError child gives an
 * error type (UNTRUSTED, EXPIRED, INVALID; anything else is NONE) and whether to ignore it
 * (ignore="yes" or "true").
 */
public class SslPolicyParser extends BaseXmlParser {

  public interface SslPolicyListener {
    void addSslError(SslErrorType errorType, String host, boolean ignore);
  }

  private final String[] networkPath = {"CMPolicy", "SslErrorPolicy", "Network"};
  private final String[] errorPath = {"CMPolicy", "SslErrorPolicy", "Network", "SslError"};
  private final SslPolicyListener listener;
  private String ssid;

  public SslPolicyParser(SslPolicyListener listener) {
    this.listener = listener;
  }

  @Override
  protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException {
    if (parser.getEventType() != XmlPullParser.START_TAG) {
      return true;
    }
    if (isCurrentPath(networkPath)) {
      ssid = parser.getAttributeValue(null, "ssid");
    } else if (isCurrentPath(errorPath)) {
      // Any other ignore value, or none, reports the error as not ignored.
      String ignore = parser.getAttributeValue(null, "ignore");
      listener.addSslError(toType(parser.getAttributeValue(null, "type")), ssid,
          "yes".equalsIgnoreCase(ignore) || "true".equalsIgnoreCase(ignore));
    }
    return true;
  }

  /**
   * Matches the type name against the enum constants after upper-casing with the US locale, so
   * "expired" gives EXPIRED; null or an unmatched name gives NONE.
   */
  private static SslErrorType toType(String name) {
    for (SslErrorType t : SslErrorType.values()) {
      if (name != null && t.name().equals(name.toUpperCase(Locale.US))) {
        return t;
      }
    }
    return SslErrorType.NONE;
  }
}
