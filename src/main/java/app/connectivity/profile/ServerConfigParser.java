/*
 * Reads a flat ServerConfig document and keeps the text of each recognised child element, taken at
 * that element's end tag, for the getters. A repeated element overwrites the earlier value, and a
 * getter returns null for an element that never appeared.
 */
package app.connectivity.profile;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServerConfigParser extends BaseXmlParser{

	/**
	 * Two-level paths, so only direct children of the ServerConfig root match.
	 */
	private final String[] profileServerPath = new String[] {"ServerConfig", "ProfileServer"};
	private final String[] pushRegistrationPath = new String[] {"ServerConfig", "PushRegistrationServer"};
	private final String[] dataCollectorPath = new String[] {"ServerConfig", "DataCollectorServer"};
	private final String[] activationServerPath = new String[] {"ServerConfig", "ActivationServer"};
	private final String[] defaultProfilePath = new String[] {"ServerConfig", "DefaultProfileID"};
	private final String[] defaultCompanyPath = new String[] {"ServerConfig", "DefaultCompanyID"};
	private final String[] hotspotFinderPath = new String[] {"ServerConfig", "HotspotFinderDefaultHostName"};
	private final String[] isEelVerificationPath = new String[] {"ServerConfig", "ISEELVerificationURL"};
	private final String[] kronosServerPath = new String[] {"ServerConfig","KronosServer"};
	private final String[] kronosDnsPath = new String[] {"ServerConfig", "KronosDnsServer"};
	private final String[] logServicePath = new String[] {"ServerConfig", "LogServiceServer"};
	private final String[] amiPassPath = new String[] {"ServerConfig", "AmiPassServer"};
	private final String[] aidServerPath = new String[] {"ServerConfig", "AidServer"};
	private final String[] oaaServerPath = new String[] {"ServerConfig", "OAAServer"};
	/**
	 * Each field stays null until its element ends.
	 */
	private String profileServer;
	private String dataCollector;
	private String activationServer;
	private String defaultProfileId;
	private String defaultCompanyId;
	private String kronosRestServer;
	private String kronosDnsServer;
	private String logServiceServer;
	private String aidServer;
	private String oaaServer;

	public String getActivationServer() {
		return activationServer;
	}

	public String getAidServer() {
		return aidServer;
	}

	public String getDataCollector() {
		return dataCollector;
	}

	public String getDefaultCompanyID() {
		return defaultCompanyId;
	}

	public String getDefaultProfileID() {
		return defaultProfileId;
	}

	public String getKronosDnsServer() {
		return kronosDnsServer;
	}

	public String getKronosRestServer() {
		return kronosRestServer;
	}

	public String getLogServiceServer() {
		return logServiceServer;
	}

	public String getOaaServer() {
		return oaaServer;
	}

	public String getProfileServer() {
		return profileServer;
	}

	@Override
	protected boolean processXml(XmlPullParser parser) throws IOException {
		// An XmlPullParserException from this block is printed and not rethrown, so the method
		// returns true even then.
		try {
			int event = parser.getEventType();
			
			// Start tags and text events are passed over; every value is taken from getText when
			// its element closes.
			if (event == XmlPullParser.END_TAG)
			{
				if (isCurrentPath(profileServerPath)) {
					profileServer = getText();
				} else if (isCurrentPath(dataCollectorPath)) {
					dataCollector = getText();
				} else if (isCurrentPath(activationServerPath)) {
					activationServer = getText();
				} else if (isCurrentPath(defaultProfilePath)) {
					defaultProfileId = getText();
				} else if (isCurrentPath(defaultCompanyPath)) {
					defaultCompanyId = getText();
				} else if (isCurrentPath(hotspotFinderPath)) {
					getText();
				} else if (isCurrentPath(pushRegistrationPath)) {
					getText();
				} else if (isCurrentPath(isEelVerificationPath)) {
					getText();
				} else if (isCurrentPath(kronosServerPath)) {
					// The KronosServer element fills kronosRestServer, returned by
					// getKronosRestServer.
					kronosRestServer = getText();
				} else if (isCurrentPath(kronosDnsPath)) {
					kronosDnsServer = getText();
				} else if (isCurrentPath(logServicePath)) {
					logServiceServer = getText();
				} else if (isCurrentPath(amiPassPath)) {
					getText();
				} else if (isCurrentPath(aidServerPath)) {
					aidServer = getText();
				} else if (isCurrentPath(oaaServerPath)) {
					oaaServer = getText();
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		return true;
	}

}
