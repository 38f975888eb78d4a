/*
 * Streams the Networks section of the policy XML and reports, per network ssid, the services it
 * supports and its failover auth methods. The ssid from the Network start tag is kept until that
 * element ends, so every Service and AuthMethod inside it is reported under that ssid.
 */
package inflight.policy;

import app.connectivity.profile.BaseXmlParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class NetworksParser extends BaseXmlParser
{
	private static final String NETWORK_PATH[] = new String[]
	{
		"CMPolicy",
		"InflightPolicyV2",
		"Networks",
		"Network"
	};
	
	private static final String SERVICE_PATH[] = new String[]
	{
		"CMPolicy",
		"InflightPolicyV2",
		"Networks",
		"Network",
		"SupportedServices",
		"Service"
	};
	
	private static final String AUTH_METHOD_PATH[] = new String[]
	{
		"CMPolicy",
		"InflightPolicyV2",
		"Networks",
		"Network",
		"Failover",
		"AuthMethod"
	};
	
	private String currentSsid;
	private String currentRefId;
	private NetworksListener listener;
	
	NetworksParser(NetworksListener listener)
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
				if(isCurrentPath(NETWORK_PATH))
				{
					currentSsid = parser.getAttributeValue(null, "ssid");
				}
				else if(isCurrentPath(AUTH_METHOD_PATH))
				{
					// The refid attribute is held until the AuthMethod end tag, where the
					// element's text becomes the auth method.
					currentRefId = parser.getAttributeValue(null, "refid");
				}
				break;
			}
			case XmlPullParser.END_TAG:
			{
				if(isCurrentPath(NETWORK_PATH))
				{
					currentSsid = null;
				}
				else if(isCurrentPath(SERVICE_PATH))
				{
					// This fires once per Service element, so a network with three services calls
					// the listener three times with the same ssid.
					listener.updateNetworkInfo(currentSsid, getText());
				}
				else if(isCurrentPath(AUTH_METHOD_PATH))
				{
					Failover failOver = new Failover(getText(), currentRefId);
					listener.updateFailOver(currentSsid, failOver);
					currentRefId = null;
				}
				break;
			}
		}
		return true;
	}
	
	public interface NetworksListener
	{
		public void updateNetworkInfo(String ssid, String service);
		public void updateFailOver(String ssid, Failover failover);
	}
}
