/*
 * Reads login-error retry policies from a CMPolicy document and hands them to an ErrorListener as
 * each policy closes. A top-level Retry element becomes one LoginErrorEntry holding its type and
 * the codes of its Error children, reported through onErrorsFound when Retry ends. A Retry inside
 * a Network is reported through onNetworkFound with that network's ssid when the Network ends. The
 * errors list and currentPolicy are shared between events and reset at each Retry or Network
 * start, so a Retry must come before its Error children.
 */
package app.connectivity.profile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.util.StringUtils;

public class RetryPolicyParser extends BaseXmlParser {

	public interface ErrorListener 
	{
		void onErrorsFound(List<LoginErrorEntry> entry);
		void onNetworkFound(String ssid, List<LoginErrorEntry> entry);
	}
	private final String[] retryPath = new String[] {"CMPolicy", "LoginErrorPolicy", "Retry"};
	private final String[] errorPath = new String[] {"CMPolicy", "LoginErrorPolicy", "Retry","Error"};
	private final String[] networksPath = new String[] {"CMPolicy", "LoginErrorPolicy", "Networks", "Network"};
	private final String[] networkRetryPath = new String[] {"CMPolicy", "LoginErrorPolicy", "Networks", "Network", "Retry"};
	private final String[] networkErrorPath = new String[] {"CMPolicy", "LoginErrorPolicy", "Networks", "Network", "Retry", "Error"};
	/**
	 * Receives every policy; it is called from processXml while parsing is still under way.
	 */
	private ErrorListener listener;
	private String policyType;
	List<LoginErrorEntry> errors = null;
	LoginErrorEntry currentPolicy = null;
	private String networkSsid;

	public RetryPolicyParser(ErrorListener listener) 
	{
		super();
		this.listener = listener;
	}
	
	// 1 for "am-i-on", 0 for any other retry type
	private int parseType(String entry)
	{
		int type = 0;
		if (entry.equalsIgnoreCase("am-i-on")) {
			type = 1;
		}
		return type;
	}

	@Override
	protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException {

		String value;
		switch (parser.getEventType()) {
		case XmlPullParser.START_TAG:
			
			if (isCurrentPath(retryPath))
			{
				// A fresh list per Retry, so a list already passed to the listener is never
				// changed afterwards.
				errors = new ArrayList<LoginErrorEntry>();
				currentPolicy = new LoginErrorEntry();
				value = parser.getAttributeValue(null, "type");
				policyType = value;
				currentPolicy.type = parseType(value);
			} else if (isCurrentPath(networksPath)) {
				value = parser.getAttributeValue(null, "ssid");
				networkSsid = value;
				// Cleared so a Network with no Retry of its own leaves errors null and is skipped
				// when it ends.
				errors = null;
				currentPolicy = null;
			} else if (isCurrentPath(networkRetryPath)) {
				errors = new ArrayList<LoginErrorEntry>();
				currentPolicy = new LoginErrorEntry();
				value = parser.getAttributeValue(null, "type");
				policyType = value;
				currentPolicy.type = parseType(value);
			}
			break;
		case XmlPullParser.END_TAG:

			if (isCurrentPath(errorPath)) {
				value = getText();
				// Integer.parseInt throws NumberFormatException for non-numeric text, and the
				// exception leaves processXml; empty text is skipped.
				if (!StringUtils.isNullOrEmpty(value))
				    currentPolicy.errorCodes.add(Integer.parseInt(value));
			} else if (isCurrentPath(retryPath)) {
				// The listener gets a list holding just this one entry.
				errors.add(currentPolicy);
				this.listener.onErrorsFound(errors);
			} else if (isCurrentPath(networksPath)) {
				// Null when the Network had no Retry, so nothing is reported for it.
				if (errors != null) {
					errors.add(currentPolicy);
					this.listener.onNetworkFound(networkSsid, errors);
				}
			} else if (isCurrentPath(networkErrorPath)) {
				value = getText();
				if (!StringUtils.isNullOrEmpty(value))
				    currentPolicy.errorCodes.add(Integer.parseInt(value));
			}

			break;
		default: break;
		}
		return true;
	}

}
