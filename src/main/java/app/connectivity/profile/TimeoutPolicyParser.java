/*
 * Collects each Timeout element between its start and end tags: the start tag reads the type and
 * value and opens a fresh retry list, each Retry end tag appends its number, and the Timeout end
 * tag hands the three to the listener, as a default timeout or with the ssid of the enclosing
 * Network. Fields carry this state between events, so one Timeout is collected at a time.
 */
package app.connectivity.profile;

import app.connectivity.util.Conversions;
import app.policy.TimeoutPolicy.TimeoutType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads CMPolicy/TimeoutPolicy: default Timeout elements, and Timeout elements of a
 * Networks/Network (by its ssid attribute). A Timeout has a type (AM_I_ON, AUTH_POST_CRED), a
 * value and Retry children; it is reported when it closes. An unknown type is reported as null.
 */
public class TimeoutPolicyParser extends BaseXmlParser {

  public interface TimeoutPolicyListener {
    void addDefaultTimeout(int timeout, TimeoutType type, ArrayList<Integer> retryAttempts);

    void addNetworkTimeout(String ssid, int timeout, TimeoutType type,
        ArrayList<Integer> retryAttempts);
  }

  private final String[] defaultPath = {"CMPolicy", "TimeoutPolicy", "Timeout"};
  private final String[] defaultRetryPath = {"CMPolicy", "TimeoutPolicy", "Timeout", "Retry"};
  private final String[] networkPath = {"CMPolicy", "TimeoutPolicy", "Networks", "Network"};
  private final String[] networkTimeoutPath =
      {"CMPolicy", "TimeoutPolicy", "Networks", "Network", "Timeout"};
  private final String[] networkRetryPath =
      {"CMPolicy", "TimeoutPolicy", "Networks", "Network", "Timeout", "Retry"};

  private final TimeoutPolicyListener listener;
  /**
   * Ssid of the latest Network start tag, passed with every Timeout inside it.
   */
  private String ssid;
  private TimeoutType type;
  private int timeout;
  /**
   * A new list per Timeout, so each listener call keeps its own list.
   */
  private ArrayList<Integer> retries;

  public TimeoutPolicyParser(TimeoutPolicyListener listener) {
    this.listener = listener;
  }

  @Override
  protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException {
    boolean timeoutElement = isCurrentPath(defaultPath) || isCurrentPath(networkTimeoutPath);
    if (parser.getEventType() == XmlPullParser.START_TAG) {
      if (isCurrentPath(networkPath)) {
        ssid = parser.getAttributeValue(null, "ssid");
      } else if (timeoutElement) {
        type = toType(parser.getAttributeValue(null, "type"));
        // The value attribute is converted with Conversions.getInteger; Retry text is converted
        // the same way.
        timeout = Conversions.getInteger(parser.getAttributeValue(null, "value"));
        retries = new ArrayList<Integer>();
      }
    } else if (parser.getEventType() == XmlPullParser.END_TAG) {
      if (isCurrentPath(defaultRetryPath) || isCurrentPath(networkRetryPath)) {
        retries.add(Conversions.getInteger(getText()));
      } else if (isCurrentPath(defaultPath)) {
        listener.addDefaultTimeout(timeout, type, retries);
      } else if (isCurrentPath(networkTimeoutPath)) {
        listener.addNetworkTimeout(ssid, timeout, type, retries);
      }
    }
    return true;
  }

  /**
   * Case-insensitive match on the enum name, so "auth_post_cred" gives AUTH_POST_CRED; null or an
   * unknown name gives null, which is passed on to the listener as is.
   */
  private static TimeoutType toType(String name) {
    for (TimeoutType t : TimeoutType.values()) {
      if (name != null && t.name().equals(name.toUpperCase(Locale.US))) {
        return t;
      }
    }
    return null;
  }
}
