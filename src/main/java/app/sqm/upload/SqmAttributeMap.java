package app.sqm.upload;

import java.util.LinkedHashMap;
import java.util.Map;

/** Named attributes of an SQM record, in the order they were first set. */
public class SqmAttributeMap
{
    protected final Map<String, String> attributes = new LinkedHashMap<String, String>();

    public void clear()
    {
        attributes.clear();
    }

    /** A null value removes the attribute. */
    public void setAttribute(String name, String value)
    {
        if (value == null)
            attributes.remove(name);
        else
            attributes.put(name, value);
    }
}
