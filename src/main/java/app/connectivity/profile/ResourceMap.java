package app.connectivity.profile;

import java.util.HashMap;

/**
 * Constructs the resource map.
 */

@SuppressWarnings("serial")
public class ResourceMap extends HashMap<String, NetworkRecordList> {
}
