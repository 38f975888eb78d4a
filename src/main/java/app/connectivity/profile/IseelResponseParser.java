/*
 * Captures the text of the responseCode element under authenticationResponse when the parser
 * reaches its closing tag; other events are passed over, and getResponseCode stays null until such
 * an element has closed.
 */
package app.connectivity.profile;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the iSEEL verification reply, {@code <authenticationResponse><responseCode>50</responseCode>...}:
 * its response code (null when absent).
 */
public class IseelResponseParser extends BaseXmlParser
{
    private static final String[] RESPONSE_CODE_PATH = { "authenticationResponse", "responseCode" };
    private String responseCode;

    @Override
    protected boolean processXml(XmlPullParser parser) throws org.xmlpull.v1.XmlPullParserException
    {
        if (parser.getEventType() == XmlPullParser.END_TAG && isCurrentPath(RESPONSE_CODE_PATH))
            responseCode = getText();
        return true;
    }

    public String getResponseCode()
    {
        return responseCode;
    }
}
