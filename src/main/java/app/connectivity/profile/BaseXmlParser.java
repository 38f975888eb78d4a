package app.connectivity.profile;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Walks an XML document with an XmlPullParser and hands every start and end tag to processXml.
 * It keeps the path of open elements from the root (for isCurrentPath) and the text of the
 * element being read (for getText at its end tag).
 */
public abstract class BaseXmlParser {

  private final ArrayList<String> path = new ArrayList<String>();
  private final StringBuilder text = new StringBuilder();

  /**
   * Called at each START_TAG (the path then ends with the new element) and END_TAG (the path
   * still ends with the closing element). Returning false stops the walk.
   */
  protected abstract boolean processXml(XmlPullParser parser)
      throws IOException, XmlPullParserException;

  public void readXML(InputStream in) throws IOException, XmlPullParserException {
    path.clear();
    text.setLength(0);
    XmlPullParser parser = Xml.newPullParser();
    parser.setInput(in, null);
    boolean more = true;
    for (int event = parser.getEventType(); more && event != XmlPullParser.END_DOCUMENT;
        event = parser.next()) {
      switch (event) {
        case XmlPullParser.START_TAG:
          path.add(parser.getName());
          text.setLength(0);
          more = processXml(parser);
          break;
        case XmlPullParser.TEXT:
          text.append(parser.getText());
          break;
        case XmlPullParser.END_TAG:
          more = processXml(parser);
          path.remove(path.size() - 1);
          text.setLength(0);
          break;
        default:
          break;
      }
    }
  }

  /**
   * True when the open elements are exactly the given path from the root. A null entry matches
   * any element name at that level.
   */
  protected boolean isCurrentPath(String[] expected) {
    if (expected.length != path.size()) {
      return false;
    }
    for (int i = 0; i < expected.length; i++) {
      if (expected[i] != null && !expected[i].equals(path.get(i))) {
        return false;
      }
    }
    return true;
  }

  /** The trimmed text of the current element, "" when it has none. */
  protected String getText() {
    return text.toString().trim();
  }

  /** The current element's text read as a flag: "true", "yes" or "1", ignoring case. */
  protected boolean getBoolean() {
    String value = getText();
    return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1");
  }

  /**
   * True when the element at the parser names a resource (a non-empty ResourceID attribute), so
   * its displayed value comes from that resource rather than from the element's text.
   */
  protected boolean useDefaultResourceValue(XmlPullParser parser) {
    String id = parser.getAttributeValue(null, "ResourceID");
    return id != null && id.trim().length() > 0;
  }
}
