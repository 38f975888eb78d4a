package app.connectivity.profile;

import android.content.Context;

import app.connectivity.database.NetworkDatabase;
import app.connectivity.bus.EventBus;
import app.events.EventSubscriber;
import app.util.Logger2;
import app.wifi.connection.WifiNetwork;

import com.sollevel.events.OMLocationEvent;

import java.util.Iterator;
import java.util.Set;

/**
 * A cache of WifiNetworkRecord. It queries the network database and updates the cache.
 * Each record is indexed by ssid and security key.
 *
 */
public class IpassNwListCache {
  /**
   * Static and replaced on every getInstance call, so database and settings lookups use the most
   * recently passed context.
   */
  private static Context appContext = null;
  private static IpassNwListCache instance = null;
  private static String logTag = "OM.IPASSNwListStore";
  private ResourceMap recordCache = null;
  private long lastGcTime;
  private String lat, lon;
  /**
   * Null events are ignored, so the last received coordinates are kept.
   */
  private class LocationEventSubscriber extends EventSubscriber<OMLocationEvent> {
    @Override
    public void onEvent(OMLocationEvent event) {
      if (event != null) {
        lat = event.getLat();
        lon = event.getLong();
      }
    }
  }
  private LocationEventSubscriber locationSubscriber = new LocationEventSubscriber();
  
  private IpassNwListCache() {
    recordCache = new ResourceMap();
    lastGcTime = System.currentTimeMillis();
  }
  
  /**
   * Synchronized so that concurrent first calls still create only one instance.
   */
  public static synchronized IpassNwListCache getInstance(Context context) {
    appContext = context;
    if (instance == null){
      Logger2.i(logTag, "new instance");
      instance = new IpassNwListCache();
    }
    return instance;
  }
  
  public void clearCache() {
    synchronized (recordCache) {
      recordCache.clear();
    }
  }
  
  /**
   * Returns the cached NetworkRecordList with the specified ssid and security key.
   * @param ssid
   * @return List of IpassNwRecord objects
   */
  public NetworkRecordList getNetworkRecord(String ssid, String key) {
    NetworkRecordList list = null;
    // The key pairs the SSID with the converted encryption string, so the same SSID with different
    // security is cached as separate entries.
    String ssidKey = WifiNetwork.android2ipassWifiEncryption(key);
    if (recordCache != null) {
      synchronized (recordCache) {
        list = recordCache.get(cacheKey(ssid, ssidKey));
        if (list != null) list.updateAccessTime();          // update the timestamp
      }
    }

    // On a miss the database is queried. A null or empty result is replaced by one synthesized
    // record, so the returned list is never null or empty.
    if (list == null) {
       list = NetworkDatabase.getInstance(appContext).select(ssid, ssidKey);
       if(list == null || list.size() == 0) {
          list = getUnknownNetworkRecord(ssid, ssidKey);
       }
      // Always update the cache. The cache stores:
      // 1. The list of WiFi records retrieved from the NetworkDatabase.
      // 2. A synthesized WiFi record for an unknown SSID, that is,
      //    for an SSID that is not present in the NetworkDatabase.
      synchronized (recordCache) {
        recordCache.put(cacheKey(ssid, ssidKey), list);
      }
    }
    
    // mark the list exclusive if the SSID is found in the exclusives preference
    if (AppSettings.getInstance(appContext).foundInExclusivesPrefEx(ssid)){
      // Exclusive is recomputed on every lookup, because the same cached list object is handed to
      // every caller.
      Logger2.i(logTag, "foundInExclusivesPrefEx ssid = ", ssid);
      list.setExclusive(true);
    }
    else
      list.setExclusive(false);
    
    // Sweeps run only as a side effect of lookups, and at most once per two hours.
    garbageCollect();
    return list;
  }

  public NetworkRecordList getUnknownNetworkRecord(String ssid, String ssidKey) {
     // The synthesized record has source UNKNOWN, priority 1000 and empty strings elsewhere. The
     // converted key is passed in the security mode position.
     NetworkRecordList list = new NetworkRecordList();
     //Generate a NetworkRecord for an unknown ssid so that a connection can still be made.
        list.add(new WifiNetworkRecord(ssid, "", "", "", "", ssidKey, "",
               WifiNetworkRecord.RecordSource.UNKNOWN, 1000, "", "", ""));
    return list;
  }
  
  /**
   * Initialize the store by registering the location listener
   */
  public void initialize() {
    registerLocationListener();
  }
  
  /**
   * Register the object with the location event listener. 
   */
  public void registerLocationListener() {
    // Register the location subscriber
    EventBus.getInstance().subscribe(OMLocationEvent.class, locationSubscriber);
  }
  
  @Override
  public String toString() {
    StringBuffer str = new StringBuffer(200);
    Set<String> keys = recordCache.keySet();
    str.append("### IpassNwList Cache\n");
    for(String key : keys) {
      NetworkRecordList list =  recordCache.get(key);
      str.append(key);
      str.append(String.format(":%d ", list.size()));
    }
    str.append("\n");
    return str.toString();
  }
  
  /**
   * Traverse the cache and remove entries older than two hour
   */
  private void garbageCollect() {
    // 2*60*60*1000 = 7,200,000 ms, which fits easily in an int.
    final int twoHRinMSec = (int)(2*60*60*1000 + .5d);
    long currentTime = System.currentTimeMillis();
    // lastGcTime starts at construction, so the first sweep can only happen two hours after the
    // cache is created.
    synchronized (recordCache) {
    if (currentTime - lastGcTime > twoHRinMSec) {
      lastGcTime = currentTime;
      int count = 0;
      for(Iterator<NetworkRecordList> iter = recordCache.values().iterator(); iter.hasNext() ;) {
        NetworkRecordList record = iter.next();
        // Entries read or stored within the last two hours survive. Removing through the iterator
        // avoids a ConcurrentModificationException during the loop.
        if (currentTime - record.getLastAccessTime() > twoHRinMSec) {
          iter.remove();
          ++count;
        }
      }
      Logger2.i(logTag, new Object[] {String.format("garbageCollect purged %d record, %d remaining in cache", count, recordCache.size())});
    }
    }
  }
  
  private String cacheKey(String ssid, String securityKey) {
    // For example, ssid "Cafe" with key "X" gives "Cafe:X".
    return ssid + ":" + securityKey;
  }
}
