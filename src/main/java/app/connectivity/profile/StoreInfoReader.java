package app.connectivity.profile;

import app.util.Logger2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the store info of a policy file: each CMPolicy/StoreInfo element gives its text (the
 * store info), its Icon, IconSize and Id attributes to the listener when it closes.
 */
public class StoreInfoReader extends BaseXmlParser {

  public interface StoreInfoListener {
    void addStoreInfo(String storeInfo, String storeIcon, String iconSize, String storeInfoId);
  }

  private final String[] storeInfoPath = {"CMPolicy", "StoreInfo"};
  private final StoreInfoListener listener;
  private final String fileName;
  private String icon;
  private String iconSize;
  private String id;

  public StoreInfoReader(StoreInfoListener listener, String fileName) {
    this.listener = listener;
    this.fileName = fileName;
  }

  @Override
  protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException {
    if (isCurrentPath(storeInfoPath)) {
      if (parser.getEventType() == XmlPullParser.START_TAG) {
        icon = parser.getAttributeValue(null, "Icon");
        iconSize = parser.getAttributeValue(null, "IconSize");
        id = parser.getAttributeValue(null, "Id");
      } else if (parser.getEventType() == XmlPullParser.END_TAG) {
        Logger2.d("OM.StoreInfoReader", fileName, ": store info ", id);
        listener.addStoreInfo(getText(), icon, iconSize, id);
      }
    }
    return true;
  }
}
