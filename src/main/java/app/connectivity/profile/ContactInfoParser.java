package app.connectivity.profile;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Walks ContactInformation/ContactDisplayInfo. Each child's value is read from its text when the
 * child closes.
 */
public class ContactInfoParser extends BaseXmlParser {

	private final String[] contactDisplayPath = new String[] { "ContactInformation", "ContactDisplayInfo" };
	private final String[] namePath = new String[] { "ContactInformation", "ContactDisplayInfo", "Name" };
	private final String[] companyPath = new String[] { "ContactInformation", "ContactDisplayInfo", "Company" };
	private final String[] emailPath = new String[] { "ContactInformation", "ContactDisplayInfo", "Email" };
	private final String[] phonePath = new String[] { "ContactInformation", "ContactDisplayInfo", "Phone" };
	private final String[] urlPath = new String[] { "ContactInformation", "ContactDisplayInfo", "URL" };
	private final String[] otherPath = new String[] { "ContactInformation", "ContactDisplayInfo", "Other" };

	private String getAttributeValue(XmlPullParser parser, String name) {
		return parser.getAttributeValue(null, name);
	}

	@Override
	protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException {

		String strValue = "";

		int event = parser.getEventType();
		switch (event) {
			case (XmlPullParser.START_TAG):
				// The display attribute is read when ContactDisplayInfo starts.
				if (isCurrentPath(contactDisplayPath))
				{
					strValue = getAttributeValue(parser, "display");
				}
				break;
			case (XmlPullParser.END_TAG):
	
				// Separate from the chain below. The paths are distinct, so at most one branch
				// runs per end tag.
				if (isCurrentPath(namePath))
				{
					strValue = this.getText();
				}

				if (isCurrentPath(companyPath)) {
					strValue = getText();
				}
				else if (isCurrentPath(emailPath))
				{
					strValue = getText();
				}
				else if (isCurrentPath(phonePath))
				{
					strValue = getText();
				}
				else if (isCurrentPath(urlPath))
				{
					strValue = getText();
				}
				else if (isCurrentPath(otherPath))
				{
					strValue = getText();
				}

		}
		// Always true, whatever the event.
		return true;
	}

	public void setContactInfoAvailable(boolean avail)
	{
	}

}
