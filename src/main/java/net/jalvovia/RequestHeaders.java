package net.jalvovia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * <p>
 * Class to represent the request headers for a http call.
 * </p>
 */
public class RequestHeaders implements Serializable {

    /**
     * <p>
     * The headers
     * </p>
     */
    private final ConcurrentMap<String, List<String>> headers;

    /**
     * Create a new RequestHeaders object.
     */
    public RequestHeaders() {
	headers = new ConcurrentHashMap<String, List<String>>();
    }

    /**
     * Add a header field to the headerFields
     *
     * @param key
     *            - Http header key.
     * @param value
     *            - Corresponding Value.
     */
    public synchronized void addHeader(String key, String value) {

	List<String> values = headers.get(key);

	if (values != null) {
	    values.add(value);
	} else {
	    values = new ArrayList<String>();
	    values.add(value);
	    headers.put(key, values);
	}
    }

    /**
     * Get header fields from the Request.
     *
     * @return - Headerfields
     */

    public synchronized Map<String, List<String>> getHeaders() {

	Map<String, List<String>> tempMap = new HashMap<String, List<String>>();

	Iterator<Entry<String, List<String>>> it = headers.entrySet().iterator();

	while (it.hasNext()) {
	    Map.Entry<String, List<String>> pair = (Map.Entry<String, List<String>>) it.next();

	    List<String> values = new ArrayList<String>();
	    values.addAll(pair.getValue());

	    tempMap.put(pair.getKey(), Collections.unmodifiableList(values));
	}

	return Collections.unmodifiableMap(tempMap);

    }

    @Override
    public synchronized String toString() {

	StringBuffer out = new StringBuffer();

	Map<String, List<String>> headerMap = getHeaders();
	Iterator<Entry<String, List<String>>> it = headerMap.entrySet().iterator();
	Map.Entry<String, List<String>> pair;
	List<String> values;
	Iterator<String> itValues;

	while (it.hasNext()) {

	    pair = (Map.Entry<String, List<String>>) it.next();

	    values = pair.getValue();
	    itValues = values.iterator();

	    while (itValues.hasNext()) {
		String value = itValues.next();
		out.append(pair.getKey()).append("=").append(value).append("\n");
	    }
	}

	return out.toString();
    }

}
