/*
 * Remembers the ID when a PreferenceProfile element opens and, when that element closes, builds a
 * PreferenceProfile from it for the listener, so each profile is reported once and in document
 * order.
 */
package app.connectivity.profile;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads PreferenceProfiles.xml: each PreferenceProfiles/PreferenceProfile element, named by its
 * ID attribute, is handed to the listener when it closes.
 */
public class ProfileXmlReader extends BaseXmlParser {

  public interface ProfileXmlListener {
    void addPreferenceProfile(PreferenceProfile profile);
  }

  private final String[] profilePath = {"PreferenceProfiles", "PreferenceProfile"};
  private final ProfileXmlListener listener;
  /**
   * ID of the open PreferenceProfile, kept from its start tag to its end tag; null when the
   * element has no ID attribute.
   */
  private String currentId;

  public ProfileXmlReader(ProfileXmlListener listener) {
    this.listener = listener;
  }

  @Override
  protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException {
    if (isCurrentPath(profilePath)) {
      if (parser.getEventType() == XmlPullParser.START_TAG) {
        currentId = parser.getAttributeValue(null, "ID");
      } else if (parser.getEventType() == XmlPullParser.END_TAG) {
        listener.addPreferenceProfile(new PreferenceProfile(currentId));
      }
    }
    return true;
  }
}
