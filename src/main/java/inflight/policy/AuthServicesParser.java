/*
 * Streams the AuthServices section of the inflight policy XML and rebuilds each Service element as
 * an AuthService. Start tags create the service, API or portal object and copy its attributes; a
 * nested UrlEntry start tag fills the url and user agent of whichever API or portal is open. End
 * tags file the finished API or portal into the open service, and the Service end tag hands a copy
 * to the listener. The current* fields carry this state between events, so the nesting order in
 * the XML matters.
 */
package inflight.policy;

import app.connectivity.profile.BaseXmlParser;
import app.connectivity.util.Conversions;
import app.util.Logger2;
import app.util.StringUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class AuthServicesParser extends BaseXmlParser
{
	private static final String AUTH_SERVICE_PATH[] = new String[]
	{
		"CMPolicy",
		"InflightPolicyV2",
		"AuthServices",
		"Service"
	};
	
	private static final String API_PATH[] = new String[]
	{
		"CMPolicy",
		"InflightPolicyV2",
		"AuthServices",
		"Service",
		"API"
	};
	
	private static final String API_URL_PATH[] = new String[]
	{
		"CMPolicy",
		"InflightPolicyV2",
		"AuthServices",
		"Service",
		"API",
		"UrlEntry"
	};
	
	private static final String PORTAL_PATH[] = new String[]
	{
		"CMPolicy",
		"InflightPolicyV2",
		"AuthServices",
		"Service",
		"Portal"
	};

	private static final String PORTAL_URL_PATH[] = new String[]
	{
		"CMPolicy",
		"InflightPolicyV2",
		"AuthServices",
		"Service",
		"Portal",
		"UrlEntry"
	};

	private String currentAuthMethod;
	private AuthService.Api currentApi;
	private ApiCategory currentCategory;
	private String currentReferalId;
	private AuthService.Portal currentPortal;
	private AuthService currentAuthService;
	private AuthServicesListener listener;
	
	AuthServicesParser(AuthServicesListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		switch(parser.getEventType())
		{
			case XmlPullParser.START_TAG:
			{
				if(isCurrentPath(AUTH_SERVICE_PATH))
				{
					currentAuthMethod = parser.getAttributeValue(null, "authMethod");
					currentAuthService = new AuthService(currentAuthMethod);
				}
				else if(isCurrentPath(API_PATH))
				{
					currentApi = new AuthService.Api();
					
					String category = parser.getAttributeValue(null, "category");
					// With no category attribute, currentCategory stays null, so this API is
					// logged and dropped at its end tag.
					if(!StringUtils.isNullOrEmpty(category))
						currentCategory = ApiCategory.searchEnum(category);
					currentApi.retryInterval = Conversions.getInteger(parser.getAttributeValue(null, "retryInterval"));
				}
				else if(isCurrentPath(API_URL_PATH))
				{
					currentApi.url = parser.getAttributeValue(null, "url");	
					currentApi.userAgent = parser.getAttributeValue(null, "useragent");
				}
				else if(isCurrentPath(PORTAL_PATH))
				{
					currentReferalId = parser.getAttributeValue(null, "referalID");
					currentPortal = new AuthService.Portal();
					currentPortal.airlineCode = parser.getAttributeValue(null, "airlineCode");
					currentPortal.userVisible = parser.getAttributeValue(null, "visibleToUser");
				}
				else if(isCurrentPath(PORTAL_URL_PATH))
				{
					currentPortal.url = parser.getAttributeValue(null, "url");	
					currentPortal.userAgent = parser.getAttributeValue(null, "useragent");
				}
				
				break;
			}
			
			case XmlPullParser.END_TAG:
			{
				if(isCurrentPath(API_PATH))
				{
					// A category that matches no ApiCategory name also gives null here, and the
					// Api is then discarded rather than stored.
					if(currentCategory != null)
					{
						// The Api is stored as a copy, and a later API with the same category
						// replaces this one.
						currentAuthService.apis.put(currentCategory, currentApi.clone());
						currentCategory = null;
						currentApi = null;
					}
					else
					{
						Logger2.i("SMC.AuthServicePolicy", "Unable to read this type of category");
					}
				}
				else if(isCurrentPath(AUTH_SERVICE_PATH))
				{
					// The listener gets a copy, and the fields are cleared so the next Service
					// starts fresh.
					listener.updateAuthService(currentAuthMethod, currentAuthService.clone());
					currentAuthService = null;
					currentAuthMethod = null;
				}
				else if(isCurrentPath(PORTAL_PATH))
				{
					// Portals are keyed by their referalID attribute, so a repeated id overwrites
					// the earlier portal.
					currentAuthService.portals.put(currentReferalId, currentPortal.clone());
					currentReferalId = null;
					currentPortal = null;
				}
				break;
			}
		}
		return true;
	}
	
	public interface AuthServicesListener
	{
		public void updateAuthService(String authMethod, AuthService authService);
	}
}
