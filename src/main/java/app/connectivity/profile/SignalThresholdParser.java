/*
 * Builds notificationsByType, a map from notification type to its SignalLevel list, from a
 * signal-threshold document. A SignalNotification start tag with Type PreConnect or
 * PostConnectFail opens a new list under that key. Each Level start tag appends a SignalLevel to
 * the open list and makes it currentLevel, and later Notification attributes and Error texts go to
 * that level. The open list and level are shared between events, so a Level must come inside a
 * notification whose type was recognised.
 */
package app.connectivity.profile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SignalThresholdParser extends BaseXmlParser {

	public static final ConfigFileId logTag = new ConfigFileId("SignalThreshold", "XML");
	
	private final String[] preConnectPath = new String[] { "SignalThreashold", "WiFi", "SignalNotifications", "SignalNotification" };
	private final String[] levelPath = new String[] { "SignalThreashold", "WiFi", "SignalNotifications", "SignalNotification", "SignalLevels", "Level" };
	private final String[] levelNotificationPath = new String[] { "SignalThreashold", "WiFi", "SignalNotifications", "SignalNotification", "SignalLevels", "Level", "Notification" };
	private final String[] errorPath = new String[] { "SignalThreashold", "WiFi", "SignalNotifications", "SignalNotification", "SignalLevels", "Level", "Notification", "IncludeErrors", "Error" };
	
	/**
	 * Keys are always "PreConnect" or "PostConnectFail", whatever case the document used.
	 */
	Map<String, ArrayList<SignalLevel>> notificationsByType = new HashMap<String, ArrayList<SignalLevel>>();

	String currentValue;
	SignalLevel currentLevel;
	private ArrayList<SignalLevel> currentNotifications;

	private String getAttributeValue(XmlPullParser parser, String name) {
		 String value = parser.getAttributeValue(null, name);
		 return value;
	}

	@Override
	protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException {

		switch (parser.getEventType()) {

			case XmlPullParser.START_TAG:

				if (isCurrentPath(preConnectPath)) {
					currentValue = getAttributeValue(parser, "Type");

					// A repeated type replaces the earlier list in the map; any other Type leaves
					// the previously opened list current, so its Levels are added there.
					if (currentValue.equalsIgnoreCase("PreConnect") ) {
				       currentNotifications = new ArrayList<SignalLevel>();
				       notificationsByType.put("PreConnect", currentNotifications);
					}
					else if (currentValue.equalsIgnoreCase("PostConnectFail") ) {
       				       currentNotifications = new ArrayList<SignalLevel>();
       				       notificationsByType.put("PostConnectFail", currentNotifications);
					}
				}
				// A plain if after the block above, but the paths differ, so at most one matches
				// per event.
				if (isCurrentPath(levelPath)) {
					currentLevel = new SignalLevel();
					// The level is added before its attributes are read, so it appears in the list
					// even if a later step throws.
					currentNotifications.add(currentLevel);
					currentValue = getAttributeValue(parser, "Min");
					currentLevel.setMin(currentValue);
					currentValue = getAttributeValue(parser, "Max");
					currentLevel.setMax(currentValue);
				}

				else if (isCurrentPath(levelNotificationPath)) {
					currentValue = getAttributeValue(parser, "Id");
					currentLevel.setNotificationId(currentValue);
					currentValue = getAttributeValue(parser, "MessageId");
					currentLevel.setMessageId(currentValue);
				}
				break;
			case XmlPullParser.END_TAG:
				if (isCurrentPath(errorPath)) {
					currentValue = getText();
					// The text is stored as given, without parsing it as a number.
					currentLevel.errorCodes.add(currentValue);
				}
			break;
		}
		return true;
	}
}
