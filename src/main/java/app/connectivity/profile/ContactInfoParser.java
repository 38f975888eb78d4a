/*
 * Collects contact details from a ContactInformation document: the display attribute of the
 * ContactDisplayInfo start tag, and the text of its Name, Company, Email, Phone, URL and Other
 * children, each taken when that child ends. A repeated element overwrites the earlier value, and
 * each getter returns null for an element that never appeared.
 */
package app.connectivity.profile;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContactInfoParser extends BaseXmlParser {

	private final String[] contactDisplayPath = new String[] { "ContactInformation", "ContactDisplayInfo" };
	private final String[] namePath = new String[] { "ContactInformation", "ContactDisplayInfo", "Name" };
	private final String[] companyPath = new String[] { "ContactInformation", "ContactDisplayInfo", "Company" };
	private final String[] emailPath = new String[] { "ContactInformation", "ContactDisplayInfo", "Email" };
	private final String[] phonePath = new String[] { "ContactInformation", "ContactDisplayInfo", "Phone" };
	private final String[] urlPath = new String[] { "ContactInformation", "ContactDisplayInfo", "URL" };
	private final String[] otherPath = new String[] { "ContactInformation", "ContactDisplayInfo", "Other" };

	private String display, name, company, email, phone, url, other;

	private String getAttributeValue(XmlPullParser parser, String name) {
		return parser.getAttributeValue(null, name);
	}

	@Override
	protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException {

		int event = parser.getEventType();
		switch (event) {
			case (XmlPullParser.START_TAG):
				if (isCurrentPath(contactDisplayPath))
				{
					// Null when the display attribute is absent.
					display = getAttributeValue(parser, "display");
				}
				break;
			// Child values are read at end tags because getText returns the text gathered for the
			// element that is closing.
			case (XmlPullParser.END_TAG):
	
				// Separate from the else-if chain below, but the paths differ, so at most one
				// branch matches per event.
				if (isCurrentPath(namePath))
				{
					name = this.getText();
				}

				if (isCurrentPath(companyPath)) {
					company = getText();
				}
				else if (isCurrentPath(emailPath))
				{
					email = getText();
				}
				else if (isCurrentPath(phonePath))
				{
					phone = getText();
				}
				else if (isCurrentPath(urlPath))
				{
					url = getText();
				}
				else if (isCurrentPath(otherPath))
				{
					other = getText();
				}

		}
		return true;
	}

	public String getDisplay() { return display; }
	public String getName() { return name; }
	public String getCompany() { return company; }
	public String getEmail() { return email; }
	public String getPhone() { return phone; }
	public String getUrl() { return url; }
	public String getOther() { return other; }

	public void setContactInfoAvailable(boolean avail)
	{
	}

}
