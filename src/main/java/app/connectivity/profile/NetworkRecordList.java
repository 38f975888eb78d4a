package app.connectivity.profile;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 * <code>NetworkRecordList</code> extends ArrayList of WifiNetworkRecord,
 * and adds the following properties to the collection
 * <ul>
 * <li>last access time - used by the list store during garbage collection</li>
 * <li>exclusive - whether the network is in the exclusives preference</li>
 * </ul>
 *
 */
public class NetworkRecordList extends ArrayList<WifiNetworkRecord> {
  
  /**
   * Stays 0 until updateAccessTime is first called.
   */
  private long lastAccessTime;
  private boolean exclusive = false;
  
  public long getLastAccessTime() {
    return lastAccessTime;
  }
  
  public boolean isExclusive() {
    return exclusive;
  }
  
  public void setExclusive(boolean exclusive) {
    this.exclusive = exclusive;
  }
  
  public void updateAccessTime() {
    lastAccessTime = System.currentTimeMillis();
  }
  
  /**
   * Builds a new list instead of using ArrayList.clone, so every record is cloned rather than
   * shared. The timestamp and exclusive flag are primitives and copy directly.
   */
  @Override
  public NetworkRecordList clone() {
    NetworkRecordList clone = new NetworkRecordList();
    // timestamp is immutable -> bitwise copy is ok
    // boolean is immutable -> bitwise copy is ok
    clone.lastAccessTime = this.lastAccessTime;
    clone.exclusive = this.exclusive;
    // data members that are collections, need to perform deep copies
    ListIterator<WifiNetworkRecord> it = this.listIterator();
    if (it != null) {
      // need to perform a deep copy
      while (it.hasNext()) {
        WifiNetworkRecord record = it.next();
        // Null entries are skipped, so the clone can be shorter than the original.
        if (record != null) {
          clone.add(record.clone());
        }
      }
    }
    return clone;
  }
}
