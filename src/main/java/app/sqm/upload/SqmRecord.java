/*
 * Formats one record as XML. The root element carries the type, subtype and app id as attributes,
 * and each attribute becomes a child element in the order it was first set.
 */
package app.sqm.upload;

import android.content.Context;

import app.connectivity.util.Branding;

import java.util.Map;

/** One SQM record: a type, a subtype and attributes, formatted as the XML the collector takes. */
public class SqmRecord extends SqmAttributeMap
{
    private String recType = "";
    private String subRecType = "";

    public void setRecType(String recType)
    {
        this.recType = recType;
    }

    public void setSubRecType(String subRecType)
    {
        this.subRecType = subRecType;
    }

    public String getRecType()
    {
        return recType;
    }

    public String getFormattedRecord(Context context)
    {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SQMRecord recType=\"")
                .append(escape(recType)).append("\" subRecType=\"").append(escape(subRecType))
                .append("\" appId=\"").append(escape(Branding.getAppId(context))).append("\">\n");
        for (Map.Entry<String, String> e : attributes.entrySet())
        {
            // Values are escaped but names are written as given, so a name must already be a valid
            // element name.
            xml.append("  <").append(e.getKey()).append('>').append(escape(e.getValue()))
                    .append("</").append(e.getKey()).append(">\n");
        }
        return xml.append("</SQMRecord>\n").toString();
    }

    private static String escape(String s)
    {
        if (s == null)
            return "";
        // & is replaced first, or the &lt; just produced would turn into &amp;lt;. Example: a<b"c
        // becomes a&lt;b&quot;c, and null gives an empty string.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
