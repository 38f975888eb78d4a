/*
 * Gathers service endpoint URLs from a ServiceInterface document where each Service element names
 * itself with a Name attribute and holds its address in a child URL element. The name is kept in
 * currentName at the Service start tag and chooses which field receives the text when the URL end
 * tag arrives, so each URL must sit inside its Service. getUpdateUrl then builds a query on the
 * stored update service address.
 */
package app.connectivity.profile;

import java.io.IOException;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.util.StringUtils;

public class ServiceUrlParser extends BaseXmlParser {
	// Used as the SQM URL when the profile does not provide one.
	private String defaultSqmUrl = "http://qa-datacollector.example/datacollector/rest/sqmservice/sqm-list";

	public static final ConfigFileId logTag = new ConfigFileId("ServiceInterface", "XML");
	private final String[] serviceUrlPath = new String[] {"ServiceInterface", "Service", "URL"};
	private final String[] servicePath = new String[] {"ServiceInterface", "Service"};

	private String updateServiceUrl;
	private String sqmClientUrl;
	private String sqmConnectionUrl;
	private String sqmUrl;
	private String sqmFhisUrl;
	private String isEelVerificationUrl;
	private String sqmConnectionQualityUrl;

	/**
	 * Name of the latest Service start tag; it stays set until the next Service begins.
	 */
	private String currentName;

	public String getISEELVerificationURL() {
		return isEelVerificationUrl;
	}

	public String getSqmClientUrl() {
		return sqmClientUrl;
	}

	public String getSqmConnectionQualityUrl() {
		return sqmConnectionQualityUrl;
	}

	public String getSqmConnectionUrl() {
		return sqmConnectionUrl;
	}

	public String getSqmFhisUrl() {
		return sqmFhisUrl;
	}

	public String getSqmUrl() {
		return sqmUrl;
	}

	public String getUpdateUrl(String id,  String profileId, String profileVersion,boolean test) {
		// Example: id "a b", profileId "P1", version "3", test false gives the update URL plus
		// "?id=a+b&profileid=P1.V3&test=false"; the version is appended without encoding, and an
		// unset update URL appears as "null".
		return this.updateServiceUrl + "?id=" + URLEncoder.encode(id) + "&profileid=" + URLEncoder.encode(profileId) +  ".V" + profileVersion +  "&test=" + (test ? "true" : "false");
	}

	@Override
	protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException {

		int event = parser.getEventType();
		switch (event) {
			case (XmlPullParser.START_TAG): {
				// Null when the Name attribute is absent.
				if (this.isCurrentPath(this.servicePath))
					this.currentName = parser.getAttributeValue(null, "Name");
			} break;

			case (XmlPullParser.END_TAG): {
				if (this.isCurrentPath(this.serviceUrlPath)) {
					// Names are matched case-sensitively; a name not listed changes no field.
					if (this.currentName.equals("UpdateService"))
						this.updateServiceUrl = this.getText();
					else if (this.currentName.equals("UpdateStatus")) {
						getText();
					}
					else if (this.currentName.equals("SQMClient"))
						this.sqmClientUrl = this.getText();
					else if (this.currentName.equals("SQMConnection"))
						this.sqmConnectionUrl = this.getText();
					else if (this.currentName.equals("SQM")) {
						// The same text fills both sqmUrl and sqmFhisUrl.
						this.sqmUrl = this.getText();
						this.sqmFhisUrl = this.getText();
						// When the SQM URL is empty or null, the FHIS URL falls back to
						// defaultSqmUrl while sqmUrl keeps the empty value.
						if (StringUtils.isNullOrEmpty(this.sqmFhisUrl))
							this.sqmFhisUrl = this.defaultSqmUrl;
					}
					else if (this.currentName.equals("SQMConnectionQuality"))
						this.sqmConnectionQualityUrl = getText();
					else if (this.currentName.equals("SQM"))
						this.sqmUrl = getText();
					else if (this.currentName.equals("ISEELVerification")) {
						this.isEelVerificationUrl = getText();
					}
				}
			} break;
		}
		return true;
	}
}
