/*
 * Keeps running byte counts for mobile and wifi traffic in one private SharedPreferences file, and
 * turns them into per-session, per-period and per-generation figures for logs and analytics.
 * getUpdatedCounterValues is the hub of this work. It reads current totals from a TrafficStats
 * object and subtracts the saved trackers to get deltas. It then adds those deltas to the stored
 * totals and to the daily, weekly and monthly summaries, and saves the current totals as the next
 * trackers. The session methods measure wifi bytes from stored session start values and mobile
 * bytes from stored baselines, and several of them move those start points forward after each
 * read. Counter writes through setSharedPrefLongValue, and the compound read-update methods, hold
 * one static reentrant lock, so the nested calls they make into locking setters do not deadlock.
 */
package com.ixvirio.hotspot.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HotspotSessionReporter
{
   /**
    * Name of the private preferences file, opened with mode 0, that holds every counter, tracker,
    * baseline and session value below. Each getter and setter opens it again by this name rather
    * than keeping a reference.
    */
   private static final String OFFLOAD_BUNDLE = "offload-bundle";
   
   /**
    * Mobile keys come in groups for each direction: a stored total, a tracker holding the last
    * total read from TrafficStats, two independent reporting baselines, session start values, and
    * 3G, 4G and unknown generation aggregates.
    */
   private static final String OFFLOAD_MOBILE_DATA_RX = "mobile-data-rx";
   private static final String OFFLOAD_MOBILE_DATA_RX_AGGREGATE_3G = "mobile-data-rx-aggregate-3g";
   private static final String OFFLOAD_MOBILE_DATA_RX_AGGREGATE_4G = "mobile-data-rx-aggregate-4g";
   private static final String OFFLOAD_MOBILE_DATA_RX_AGGREGATE_UNK = "mobile-data-rx-aggregate-unk";
   private static final String OFFLOAD_MOBILE_DATA_RX_LAST_REPORT = "mobile-data-rx-last-report";
   private static final String OFFLOAD_MOBILE_DATA_RX_LAST_REPORT_BY_AGGREGATE_REPORT = "mobile-data-rx-last-agg-report";
   private static final String OFFLOAD_MOBILE_DATA_RX_TRACKER = "mobile-data-rx-tracker";
   private static final String OFFLOAD_MOBILE_SESSION_START_DATA_RX = "mobile-session-start-data-rx";
   private static final String OFFLOAD_MOBILE_SESSION_START_DATA_TX = "mobile-session-start-data-tx";
   private static final String OFFLOAD_MOBILE_DATA_TX = "mobile-data-tx";
   private static final String OFFLOAD_MOBILE_DATA_TX_AGGREGATE_3G = "mobile-data-tx-aggregate-3g";
   private static final String OFFLOAD_MOBILE_DATA_TX_AGGREGATE_4G = "mobile-data-tx-aggregate-4g";
   private static final String OFFLOAD_MOBILE_DATA_TX_AGGREGATE_UNK = "mobile-data-tx-aggregate-unk";
   private static final String OFFLOAD_MOBILE_DATA_TX_LAST_REPORT = "mobile-data-tx-last-report";
   private static final String OFFLOAD_MOBILE_DATA_TX_LAST_REPORT_BY_AGGREGATE_REPORT = "mobile-data-tx-last-agg-report";
   private static final String OFFLOAD_MOBILE_DATA_TX_TRACKER = "mobile-data-tx-tracker";
   /**
    * Open and secure wifi byte totals and connection counts. They are grown by sessionEnded,
    * updateAggregateTrafficStats and updateSessionStartValues, and set back to 0 by
    * clearAggregateSessionStats.
    */
   private static final String OFFLOAD_OPEN_WIFI_DATA_RX = "wifi-open-data-rx";
   private static final String OFFLOAD_OPEN_WIFI_DATA_TX = "wifi-open-data-tx";
   private static final String OFFLOAD_SECURE_WIFI_CONNECTIONS = "secure-wifi-connections";
   private static final String OFFLOAD_WIFI_CONNECTIONS = "wifi-connections";
   private static final String OFFLOAD_SECURE_WIFI_DATA_RX = "wifi-secure-data-rx";
   private static final String OFFLOAD_SECURE_WIFI_DATA_TX = "wifi-secure-data-tx";
   private static final String OFFLOAD_WIFI_DATA_RX = "wifi-data-rx";
   private static final String OFFLOAD_WIFI_DATA_RX_TRACKER = "wifi-data-rx-tracker";
   private static final String OFFLOAD_WIFI_SESSION_START_DATA_RX = "wifi-session-start-data-rx";
   private static final String OFFLOAD_WIFI_SESSION_START_DATA_TX = "wifi-session-start-data-tx";
   private static final String OFFLOAD_WIFI_DATA_TX = "wifi-data-tx";
   private static final String OFFLOAD_WIFI_DATA_TX_TRACKER = "wifi-data-tx-tracker";
   
   /**
    * The ssid entry is one comma-joined string written by setWifiSessionStartSsid and parsed by
    * getWifiSessionStartSsid. The start time is stored as a plain long.
    */
   private static final String OFFLOAD_WIFI_SESSION_START_BSSID = "wifi-session-start-bssid";
   private static final String OFFLOAD_WIFI_SESSION_START_SEQUENCE = "wifi-session-start-sequence";
   private static final String OFFLOAD_WIFI_SESSION_START_SSID = "wifi-session-start-ssid";
   private static final String OFFLOAD_WIFI_SESSION_START_TIME = "wifi-session-start-time";
   
   /**
    * These period summaries grow by every delta from getUpdatedCounterValues and are zeroed only
    * by the matching resetUsageSummary method. They are written through setSharedPrefLongValue, so
    * they skip the negative clamp.
    */
   private static final String USAGE_SUMMARY_DAILY_MOBILE_RX = "usage-summary-daily-mobile-rx";
   private static final String USAGE_SUMMARY_DAILY_MOBILE_TX = "usage-summary-daily-mobile-tx";
   private static final String USAGE_SUMMARY_DAILY_WIFI_RX = "usage-summary-daily-wifi-rx";
   private static final String USAGE_SUMMARY_DAILY_WIFI_TX = "usage-summary-daily-wifi-tx";
   
   private static final String USAGE_SUMMARY_WEEKLY_MOBILE_RX = "usage-summary-weekly-mobile-rx";
   private static final String USAGE_SUMMARY_WEEKLY_MOBILE_TX = "usage-summary-weekly-mobile-tx";
   private static final String USAGE_SUMMARY_WEEKLY_WIFI_RX = "usage-summary-weekly-wifi-rx";
   private static final String USAGE_SUMMARY_WEEKLY_WIFI_TX = "usage-summary-weekly-wifi-tx";
   
   private static final String USAGE_SUMMARY_MONTHLY_MOBILE_RX = "usage-summary-monthly-mobile-rx";
   private static final String USAGE_SUMMARY_MONTHLY_MOBILE_TX = "usage-summary-monthly-mobile-tx";
   private static final String USAGE_SUMMARY_MONTHLY_WIFI_RX = "usage-summary-monthly-wifi-rx";
   private static final String USAGE_SUMMARY_MONTHLY_WIFI_TX = "usage-summary-monthly-wifi-tx";
   
   private static final String logTag = "HotspotSessionReporter";
   
   /**
    * Static, so all instances share one lock just as they share one preferences file. It is
    * reentrant because public methods take it and then call setters and getUpdatedCounterValues,
    * which take it again on the same thread.
    */
   private static final Lock updateCountersLock = new ReentrantLock();
   
   private Context mContext = null;
   
   /**
    * Chooses the secure or open bucket when session bytes are folded in. It is set by
    * setSecurityType and replaced each time updateSessionStartValues starts a session.
    */
   private boolean mWifiDataIsSecure = false;
   
   /**
    * When false, the mobile session readers and getSessionUpdateRx and getSessionUpdateTx return 0
    * at once, without touching counters or baselines. The header methods do not check it.
    */
   private boolean mRegistered = false;
   
   /**
    * Generation used to file mobile session bytes: null goes to the unknown aggregate, true to 4G
    * and false to 3G. It stays null until setMobile4G or updateSessionStartValues assigns it.
    */
   private Boolean mMobileDataIs4g = null;
   
   /**
    * Receives the values sent by updateAggregateTrafficStats. The two-argument constructor leaves
    * it null.
    */
   private AnalyticsReporter mAnalyticsReporter = null;
   
   /**
    * Holder for the four stored totals that getUpdatedCounterValues returns. When wifi deltas were
    * skipped, the wifi pair equals the values already stored before the call.
    */
   public class UpdatedCounters
   {
      long mMobileRx;
      long mMobileTx;
      long mWifiRx;
      long mWifiTx;
      
      public UpdatedCounters(long mobileRx, long mobileTx, long wifiRx, long wifiTx)
      {
         mMobileRx = mobileRx;
         mMobileTx = mobileTx;
         mWifiRx = wifiRx;
         mWifiTx = wifiTx;
      }
      
      public long getMobileRx()
      {
         return mMobileRx;
      }
      
      public long getMobileTx()
      {
         return mMobileTx;
      }
      
      public long getWifiRx()
      {
         return mWifiRx;
      }
      
      public long getWifiTx()
      {
         return mWifiTx;
      }
      
      /**
       * Lists wifi before mobile, each pair as (received, sent).
       */
      public String toString()
      {
         return "WIFI:(" + mWifiRx + ", " + mWifiTx + "); MOBILE:(" + mMobileRx  + ", " + mMobileTx + ")";
      }
   }
   
   public HotspotSessionReporter(Context context, boolean registered)
   {
      mContext = context;
      mRegistered = registered;
      mAnalyticsReporter = null;
   }
   
   /**
    * Contstructor
    * 
    * @param context
    *           - android context
    * @param registered
    *           - registered status
    * @param reporter
    *           - analytics reporter
    */
   public HotspotSessionReporter(Context context,
         boolean registered, AnalyticsReporter reporter)
   {
      mContext = context;
      mRegistered = registered;
      mAnalyticsReporter = reporter;
   }
   
   /**
    * Stored cumulative mobile received bytes. It reads 0 until getUpdatedCounterValues first saves
    * it, and every private getter below reads its own key from the same file in the same way.
    */
   private long getMobileRxValue()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0)
            .getLong(OFFLOAD_MOBILE_DATA_RX, 0);
   }
   
   /**
    * Baseline for getSessionUpdateMobileRx. It holds the stored mobile total as of that method's
    * previous call, so the difference is the traffic since then.
    */
   private long getMobileRxValueLastReport()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0).getLong(
            OFFLOAD_MOBILE_DATA_RX_LAST_REPORT, 0);
   }

   /**
    * Baseline for getAndUpdateMobileRxSessionDataByAggregateReport. It is kept separate from the
    * last-report baseline so that each of the two readers gets its own delta and neither one
    * consumes the other's.
    */
   private long getMobileRxValueLastReportedByAggregateReport()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0).getLong(
            OFFLOAD_MOBILE_DATA_RX_LAST_REPORT_BY_AGGREGATE_REPORT, 0);

   }
   
   /**
    * Last mobile received total read from TrafficStats. getUpdatedCounterValues subtracts it from
    * the next reading to get the delta, then replaces it with that reading.
    */
   private long getMobileRxValueTracker()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0)
            .getLong(OFFLOAD_MOBILE_DATA_RX_TRACKER, 0);
   }
   
   private long getMobileSessionStartRxValue()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0)
            .getLong(OFFLOAD_MOBILE_SESSION_START_DATA_RX, 0);
   }
   
   private long getMobileSessionStartTxValue()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0)
            .getLong(OFFLOAD_MOBILE_SESSION_START_DATA_TX, 0);
   }
   
   /**
    * Stored cumulative mobile sent bytes, kept by getUpdatedCounterValues in step with the
    * received total.
    */
   private long getMobileTxValue()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0)
            .getLong(OFFLOAD_MOBILE_DATA_TX, 0);
   }
   
   private long getMobileTxValueLastReport()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0).getLong(
            OFFLOAD_MOBILE_DATA_TX_LAST_REPORT, 0);
   }
   
 
   private long getMobileTxValueLastReportedByAggregateReport()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0).getLong(
            OFFLOAD_MOBILE_DATA_TX_LAST_REPORT_BY_AGGREGATE_REPORT, 0);
   }
   
   private long getMobileTxValueTracker()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0)
            .getLong(OFFLOAD_MOBILE_DATA_TX_TRACKER, 0);
   }
   
   /**
    * Running open-network byte totals. They grow only when session bytes are folded in while
    * mWifiDataIsSecure is false.
    */
   private long getOpenWifiRxValue()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0)
            .getLong(OFFLOAD_OPEN_WIFI_DATA_RX, 0);
   }
   
   private long getOpenWifiTxValue()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0)
            .getLong(OFFLOAD_OPEN_WIFI_DATA_TX, 0);
   }
   
   /**
    * Counts of sessions started on secure and on open networks. updateSessionStartValues adds 1 to
    * one of them per accepted start.
    */
   private long getSecureWifiConnections()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0)
      .getLong(OFFLOAD_SECURE_WIFI_CONNECTIONS, 0);
   }
   
   private long getWifiConnections()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0)
            .getLong(OFFLOAD_WIFI_CONNECTIONS, 0);
   }
   
   private long getSecureWifiRxValue()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0)
            .getLong(OFFLOAD_SECURE_WIFI_DATA_RX, 0);
   }
   
   private long getSecureWifiTxValue()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0)
            .getLong(OFFLOAD_SECURE_WIFI_DATA_TX, 0);
   }
   
   /**
    * Stored cumulative wifi received bytes. Unlike the mobile total, it grows only when
    * getUpdatedCounterValues sees wifi connected or is forced to add the wifi delta.
    */
   private long getWifiRxValue()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0).getLong(
            OFFLOAD_WIFI_DATA_RX, 0);
   }
   
   private long getWifiRxValueTracker()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0).getLong(
            OFFLOAD_WIFI_DATA_RX_TRACKER, 0);
   }
   
   /**
    * Stored wifi received total captured when the current session started, or when its bytes were
    * last folded into the open or secure totals.
    */
   private long getWifiSessionStartRxValue()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0).getLong(
            OFFLOAD_WIFI_SESSION_START_DATA_RX, 0);
   }
   
   /**
    * Method to populate an SSID object from shared prefs
    * @return a new SSID object
    */
   private SSID getWifiSessionStartSsid()
   {
      SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0);
      String allData = prefs.getString(OFFLOAD_WIFI_SESSION_START_SSID, null);
      if (allData != null)
      {
         // The stored form is ssid,bssid,security. Because the split is on commas, a value whose
         // ssid or bssid holds a comma gives more than three parts, and the method then returns
         // null, just as it does when nothing is stored.
         String[] arr = allData.split(",");
         if (arr.length == 3)
         {
            SSID ssid = new SSID(arr[0], arr[1]);
            // A third part of "null", written when security was unknown, matches neither branch,
            // so setSecurity is never called and the new object keeps its default.
            if (arr[2].equals("true"))
               ssid.setSecurity(true);
            else if (arr[2].equals("false"))
               ssid.setSecurity(false);
            return ssid;
         }
      }
      
      return null;
   }
   
   /**
    * Session start time as passed to updateSessionStartValues. It is 0 when no session is open,
    * because sessionEnded writes 0 here.
    */
   private long getWifiSessionStartTime()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0).getLong(
            OFFLOAD_WIFI_SESSION_START_TIME, 0);
   }
   
   private long getWifiSessionStartTxValue()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0).getLong(
            OFFLOAD_WIFI_SESSION_START_DATA_TX, 0);
   }
   
   private long getWifiTxValue()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0).getLong(
            OFFLOAD_WIFI_DATA_TX, 0);
   }
   
   private long getWifiTxValueTracker()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0).getLong(
            OFFLOAD_WIFI_DATA_TX_TRACKER, 0);
   }
   
   /**
    * Every call is paired with unLockUpdateCounter in a finally block. A reentrant lock must be
    * released once for each time it was taken, or other threads stay blocked.
    */
   private void lockUpdateCounter()
   {
      updateCountersLock.lock();
   }
   
   /**
    * Each one-argument setter passes saveNow true, so its write is committed at once. Counter
    * setters route through setSharedPrefCountValue, which turns negative values into 0.
    */
   @Deprecated
   private void setMobileRxValue(long rx)
   {
      setMobileRxValue(rx, true);
   }
   
   /**
    * With saveNow false the write is applied in the background. Callers batch several such writes
    * and pass true on the last write of the batch.
    */
   @SuppressLint("CommitPrefEdits")
   private void setMobileRxValue(long rx, boolean saveNow)
   {
      setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX, rx, saveNow);
   }
   
   @Deprecated
   private void setMobileRxValueAggregate3G(long rx)
   {
      setMobileRxValueAggregate3G(rx, true);
   }
   
   @SuppressLint("CommitPrefEdits")
   private void setMobileRxValueAggregate3G(long rx, boolean saveNow)
   {
      setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_3G, rx, saveNow);
   }
   
   @Deprecated
   private void setMobileRxValueAggregate4G(long rx)
   {
      setMobileRxValueAggregate4G(rx, true);
   }
   
   @SuppressLint("CommitPrefEdits")
   private void setMobileRxValueAggregate4G(long rx, boolean saveNow)
   {
      setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_4G, rx, saveNow);
   }
   
   @Deprecated
   private void setMobileRxValueAggregateUnknown(long rx)
   {
      setMobileRxValueAggregateUnknown(rx, true);
   }
   
   @SuppressLint("CommitPrefEdits")
   private void setMobileRxValueAggregateUnknown(long rx, boolean saveNow)
   {
      setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_UNK, rx, saveNow);
   }
   
   @Deprecated
   private void setMobileRxValueLastReport(long rx)
   {
      setMobileRxValueLastReport(rx, true);
   }
   
   @SuppressLint("CommitPrefEdits")
   private void setMobileRxValueLastReport(long rx, boolean saveNow)
   {
      setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_LAST_REPORT, rx, saveNow);
   }

   @Deprecated
   private void setMobileRxValueLastReportedByAggregateReport(long rx)
   {
      setMobileRxValueLastReportedByAggregateReport(rx, true);
   }

   @SuppressLint("CommitPrefEdits")
   private void setMobileRxValueLastReportedByAggregateReport(long rx, boolean saveNow)
   {
      setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_LAST_REPORT_BY_AGGREGATE_REPORT, rx, saveNow);
   }

   @Deprecated
   private void setMobileRxValueTracker(long rx)
   {
      setMobileRxValueTracker(rx, true);
   }
   
   @SuppressLint("CommitPrefEdits")
   private void setMobileRxValueTracker(long rx, boolean saveNow)
   {
      setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_TRACKER, rx, saveNow);
   }
   
   @Deprecated
   private void setMobileSessionStartRxValue(long rx)
   {
      setMobileSessionStartRxValue(rx, true);
   }
   
   @SuppressLint("CommitPrefEdits")
   private void setMobileSessionStartRxValue(long rx, boolean saveNow)
   {
      setSharedPrefCountValue(OFFLOAD_MOBILE_SESSION_START_DATA_RX, rx, saveNow);
   }
   
   @Deprecated
   private void setMobileSessionStartTxValue(long tx)
   {
      setMobileSessionStartTxValue(tx, true);
   }
   
   @SuppressLint("CommitPrefEdits")
   private void setMobileSessionStartTxValue(long tx, boolean saveNow)
   {
      setSharedPrefCountValue(OFFLOAD_MOBILE_SESSION_START_DATA_TX, tx, saveNow);
   }
   
   @Deprecated
   private void setMobileTxValue(long tx)
   {
      setMobileTxValue(tx, true);
   }
   
   @SuppressLint("CommitPrefEdits")
   private void setMobileTxValue(long tx, boolean saveNow)
   {
      setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX, tx, saveNow);
   }
   
   @Deprecated
   private void setMobileTxValueAggregate3G(long tx)
   {
      setMobileTxValueAggregate3G(tx, true);
   }
   
   @SuppressLint("CommitPrefEdits")
   private void setMobileTxValueAggregate3G(long tx, boolean saveNow)
   {
      setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_3G, tx, saveNow);
   }
   
   @Deprecated
   private void setMobileTxValueAggregate4G(long tx)
   {
      setMobileTxValueAggregate4G(tx, true);
   }
   
   @SuppressLint("CommitPrefEdits")
   private void setMobileTxValueAggregate4G(long tx, boolean saveNow)
   {
      setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_4G, tx, saveNow);
   }
   
   @Deprecated
   private void setMobileTxValueAggregateUnknown(long tx)
   {
      setMobileTxValueAggregateUnknown(tx, true);
   }
   
   @SuppressLint("CommitPrefEdits")
   private void setMobileTxValueAggregateUnknown(long tx, boolean saveNow)
   {
      setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_UNK, tx, saveNow);
   }
   
   @Deprecated
   private void setMobileTxValueLastReport(long tx)
   {
      setMobileTxValueLastReport(tx, true);
   }
   
   @SuppressLint("CommitPrefEdits")
   private void setMobileTxValueLastReport(long tx, boolean saveNow)
   {
      setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_LAST_REPORT, tx, saveNow);
   }
   
   @Deprecated
   private void setMobileTxValueLastReportedByAggregateReport(long tx)
   {
      setMobileTxValueLastReportedByAggregateReport(tx, true);
   }
   
   @SuppressLint("CommitPrefEdits")
   private void setMobileTxValueLastReportedByAggregateReport(long tx, boolean saveNow)
   {
      setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_LAST_REPORT_BY_AGGREGATE_REPORT, tx, saveNow);
   }
   
   @Deprecated
   private void setMobileTxValueTracker(long tx)
   {
      setMobileTxValueTracker(tx, true);
   }
   
   @SuppressLint("CommitPrefEdits")
   private void setMobileTxValueTracker(long tx, boolean saveNow)
   {
      setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_TRACKER, tx, saveNow);
   }
   
   @Deprecated
   private void setOpenWifiRxValue(long rx)
   {
      setOpenWifiRxValue(rx, true);
   }
   
   @SuppressLint("CommitPrefEdits")
   private void setOpenWifiRxValue(long rx, boolean saveNow)
   {
      setSharedPrefCountValue(OFFLOAD_OPEN_WIFI_DATA_RX, rx, saveNow);
   }
   
   @Deprecated
   private void setOpenWifiTxValue(long tx)
   {
      setOpenWifiTxValue(tx, true);
   }
   
   @SuppressLint("CommitPrefEdits")
   private void setOpenWifiTxValue(long tx, boolean saveNow)
   {
      setSharedPrefCountValue(OFFLOAD_OPEN_WIFI_DATA_TX, tx, saveNow);
   }
   
   @Deprecated
   private void setSecureWifiConnections(long val)
   {
      setSecureWifiConnections(val, true);
   }
   
   @SuppressLint("CommitPrefEdits")
   private void setSecureWifiConnections(long val, boolean saveNow)
   {
      setSharedPrefCountValue(OFFLOAD_SECURE_WIFI_CONNECTIONS, val, saveNow);
   }
   
   @Deprecated
   private void setWifiConnections(long val)
   {
      setWifiConnections(val, true);
   }
   
   @SuppressLint("CommitPrefEdits")
   private void setWifiConnections(long val, boolean saveNow)
   {
      setSharedPrefCountValue(OFFLOAD_WIFI_CONNECTIONS, val, saveNow);
   }

   @Deprecated
   private void setSecureWifiRxValue(long rx)
   {
      setSecureWifiRxValue(rx, true);
   }
   
   @SuppressLint("CommitPrefEdits")
   private void setSecureWifiRxValue(long rx, boolean saveNow)
   {
      setSharedPrefCountValue(OFFLOAD_SECURE_WIFI_DATA_RX, rx, saveNow);
   }
   
   @Deprecated
   private void setSecureWifiTxValue(long tx)
   {
      setSecureWifiTxValue(tx, true);
   }
   
   @SuppressLint("CommitPrefEdits")
   private void setSecureWifiTxValue(long tx, boolean saveNow)
   {
      setSharedPrefCountValue(OFFLOAD_SECURE_WIFI_DATA_TX, tx, saveNow);
   }
   
   @Deprecated
   private void setWifiRxValue(long rx)
   {
      setWifiRxValue(rx, true);
   }
   
   @SuppressLint("CommitPrefEdits")
   private void setWifiRxValue(long rx, boolean saveNow)
   {
      setSharedPrefCountValue(OFFLOAD_WIFI_DATA_RX, rx, saveNow);
   }
   
   @Deprecated
   private void setWifiRxValueTracker(long rx)
   {
      setWifiRxValueTracker(rx, true);
   }
   
   @SuppressLint("CommitPrefEdits")
   private void setWifiRxValueTracker(long rx, boolean saveNow)
   {
      setSharedPrefCountValue(OFFLOAD_WIFI_DATA_RX_TRACKER, rx, saveNow);
   }

   @Deprecated
   private void setWifiSessionStartRxValue(long rx)
   {
      setWifiSessionStartRxValue(rx, true);
   }
   
   @SuppressLint("CommitPrefEdits")
   private void setWifiSessionStartRxValue(long rx, boolean saveNow)
   {
      setSharedPrefCountValue(OFFLOAD_WIFI_SESSION_START_DATA_RX, rx, saveNow);
   }

   @Deprecated
   private void setWifiSessionStartSsid(SSID ssid)
   {
      setWifiSessionStartSsid(ssid, true);
   }

   @SuppressLint("CommitPrefEdits")
   private void setWifiSessionStartSsid(SSID ssid, boolean saveNow)
   {
      // Writes a string rather than a long and takes no lock of its own. The callers shown here,
      // sessionEnded and updateSessionStartValues, already hold the counter lock when they call
      // it.
      SharedPreferences.Editor editor = mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0).edit();
      if (ssid != null)
      {
         Boolean isSecure = ssid.secure();
         // Security is a three-state Boolean. The literal "null" keeps the stored value at three
         // fields when security is unknown.
         String secureStr = "null";
         if (isSecure != null)
            secureStr = isSecure ? "true" : "false";
         // Uses getString for the name, so for example an ssid Cafe with bssid B1 and secure true
         // is stored as Cafe,B1,true.
         editor.putString(OFFLOAD_WIFI_SESSION_START_SSID, String.format("%s,%s,%s", ssid.getString(), ssid.getBssid(), secureStr));
      }
      else
      {
         // A null ssid stores null, which getWifiSessionStartSsid then reads back as no session.
         editor.putString(OFFLOAD_WIFI_SESSION_START_SSID, null);
      }
      
      if (saveNow)
      {
         editor.commit();
      }
      else
      {
         editor.apply();
      }
   }
   
   @Deprecated
   private void setWifiSessionStartTime(long time)
   {
      setWifiSessionStartTime(time, true);
   }
   
   @SuppressLint("CommitPrefEdits")
   private void setWifiSessionStartTime(long time, boolean saveNow)
   {
      // The start time is not a count, so it bypasses the negative clamp. This lets sessionEnded
      // reset it to 0 directly.
      setSharedPrefLongValue(OFFLOAD_WIFI_SESSION_START_TIME, time, saveNow);
   }
   
   @Deprecated
   private void setWifiSessionStartTxValue(long rx)
   {
      setWifiSessionStartTxValue(rx, true);
   }
   
   @SuppressLint("CommitPrefEdits")
   private void setWifiSessionStartTxValue(long tx, boolean saveNow)
   {
      setSharedPrefCountValue(OFFLOAD_WIFI_SESSION_START_DATA_TX, tx, saveNow);
   }
   
   @Deprecated
   private void setWifiTxValue(long tx)
   {
      setWifiTxValue(tx, true);
   }
   @SuppressLint("CommitPrefEdits")
   private void setWifiTxValue(long tx, boolean saveNow)
   {
      setSharedPrefCountValue(OFFLOAD_WIFI_DATA_TX, tx, saveNow);
   }
   
   @Deprecated
   private void setWifiTxValueTracker(long tx)
   {
      setWifiTxValueTracker(tx, true);
   }
   
   @SuppressLint("CommitPrefEdits")
   private void setWifiTxValueTracker(long tx, boolean saveNow)
   {
      setSharedPrefCountValue(OFFLOAD_WIFI_DATA_TX_TRACKER, tx, saveNow);
   }

   /** Setter for counters which should not be allowed to be negative
    * 
    * This should only be used for counters which track quantity and should not decrease.  Counters which are resettable
    * by the user or go back to zero after an operation is completed should not be passed to this method but should instead 
    * call setSharedPrefLongValue directly (or a function which calls it).
    * 
    * @param prefName
    * @param value
    * @param saveNow
    */
   private void setSharedPrefCountValue(String prefName, long value, boolean saveNow)
   {
      // For example, -200 is saved as 0, while 0 and positive values pass through unchanged.
      if(value < 0)
         value = 0;
      setSharedPrefLongValue(prefName, value, saveNow);
   }
   
   @SuppressLint("CommitPrefEdits")
   private void setSharedPrefLongValue(String prefName, long value, boolean saveNow)
   {
      // The lock is taken here so that single writes from unlocked callers, such as resetStats and
      // the resetUsageSummary methods, still queue behind the locked read-update sequences.
      lockUpdateCounter();
      try
      {
         SharedPreferences.Editor editor = mContext
               .getSharedPreferences(OFFLOAD_BUNDLE, 0).edit();
         editor.putLong(prefName, value);
         // commit writes to storage before it returns, while apply changes the in-memory values at
         // once and writes later. The return stops apply from also running after a commit.
         if (saveNow)
         {
            editor.commit();
            return;
         }
         editor.apply();
      } finally
      {
         unLockUpdateCounter();
      }
   }
   
   private void unLockUpdateCounter()
   {
      updateCountersLock.unlock();
   }
   
   /**
    * Clear aggregate consumption stats
    */
   public void clearAggregateSessionStats()
   {
      // Zeros the open and secure totals, both connection counts, and the 3G, 4G and unknown
      // aggregates. Stored totals, trackers, baselines and usage summaries are left untouched, and
      // only the last write commits.
      lockUpdateCounter();
      try
      {
         setOpenWifiRxValue(0, false);
         setOpenWifiTxValue(0, false);
         setSecureWifiRxValue(0, false);
         setSecureWifiTxValue(0, false);
         setSecureWifiConnections(0, false);
         setWifiConnections(0, false);
         setMobileRxValueAggregateUnknown(0, false);
         setMobileTxValueAggregateUnknown(0, false);
         setMobileRxValueAggregate3G(0, false);
         setMobileTxValueAggregate3G(0, false);
         setMobileRxValueAggregate4G(0, false);
         setMobileTxValueAggregate4G(0, true);
      } finally
      {
         unLockUpdateCounter();
      }
   }
   
   /**
    * @return long - get Mobile received session data and update latest mobile received session value as LastReportedByAggregateReport.
    */
   public long getAndUpdateMobileRxSessionDataByAggregateReport()
   {
      // Unregistered instances report nothing, and their baseline stays where it was.
      if (!mRegistered)
         return 0;
      
      lockUpdateCounter();
      try
      {
         // Brings the stored mobile total up to date first, so the delta covers traffic up to this
         // call.
         getUpdatedCounterValues(false);
         long mobileReceived = getMobileRxValue() - getMobileRxValueLastReportedByAggregateReport();
         
         // A negative delta means the stored total fell below the baseline, as after resetStats.
         // The whole current total is then reported and becomes the new baseline; for example,
         // total 500 with baseline 2000 reports 500 and saves 500.
         if (mobileReceived < 0)
         {
            mobileReceived = getMobileRxValue();
            setMobileRxValueLastReportedByAggregateReport(mobileReceived);
         }
         else if (mobileReceived > 0)
         {
            // Baseline plus delta equals the current total, so the next call starts from here. For
            // example, total 3000 with baseline 2000 reports 1000 and saves 3000, and a zero delta
            // leaves the baseline as it is.
            setMobileRxValueLastReportedByAggregateReport(getMobileRxValueLastReportedByAggregateReport() + mobileReceived);
         }
         
         return mobileReceived;
      } finally
      {
         unLockUpdateCounter();
      }
   }
   
   /**
    * @return long - get Mobile sent session data by tracker and update last update tracker value.
    */
   public long getAndUpdateMobileTxSessionDataByAggregateReport()
   {
      if (!mRegistered)
         return 0;
      
      lockUpdateCounter();
      try
      {
         getUpdatedCounterValues(false);
         // Follows the same steps as the received version, but against the sent baseline. Unlike
         // that version, any exception here is logged and 0 is returned.
         long mobileSent = getMobileTxValue() - getMobileTxValueLastReportedByAggregateReport();
         
         if (mobileSent < 0)
         {
            mobileSent = getMobileTxValue();
            setMobileTxValueLastReportedByAggregateReport(mobileSent);
         }
         else if (mobileSent > 0)
         {
            setMobileTxValueLastReportedByAggregateReport(getMobileTxValueLastReportedByAggregateReport() + mobileSent);
         }
         
         return mobileSent;
      }
      catch(Exception e)
      {
         Hotspot.hotspotLog(logTag, "Exception in getAndUpdateMobileTxSessionDataByAggregateReport: " + e.toString());
         return 0L;
      }
      finally
      {
         unLockUpdateCounter();
      }
   }
   
   /**
    * Public readers for the per-generation aggregates. These are filled by
    * getSessionUpdateMobileRx and getSessionUpdateMobileTx and zeroed by
    * clearAggregateSessionStats.
    */
   public long getMobileRxValueAggregate3G()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0)
            .getLong(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_3G, 0);
   }

   public long getMobileRxValueAggregate4G()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0)
            .getLong(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_4G, 0);
   }

   public long getMobileRxValueAggregateUnknown()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0)
            .getLong(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_UNK, 0);
   }

   public long getMobileTxValueAggregate3G()
   {
      return mContext
            .getSharedPreferences(OFFLOAD_BUNDLE, 0)
            .getLong(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_3G, 0);
   }

   public long getMobileTxValueAggregate4G()
   {
      return mContext
            .getSharedPreferences(OFFLOAD_BUNDLE, 0)
            .getLong(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_4G, 0);
   }

   public long getMobileTxValueAggregateUnknown()
   {
      return mContext
            .getSharedPreferences(OFFLOAD_BUNDLE, 0)
            .getLong(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_UNK, 0);
   }
   
   /**
    * @return the session end part of the header of session end log message
    */
   public String getSessionEndHeader()
   {
      lockUpdateCounter();
      try
      {
         // Session bytes are the stored wifi totals minus the session start values. They are not
         // clamped here, so they can come out negative when the stored totals were reset below the
         // start values.
         getUpdatedCounterValues(false);
         long wifiSessionReceived = getWifiRxValue() - getWifiSessionStartRxValue();
         long wifiSessionSent = getWifiTxValue() - getWifiSessionStartTxValue();
         
         long start = getWifiSessionStartTime();
         
         SSID ssid = getWifiSessionStartSsid();
         
         // The result lists the start time, ssid, bssid, bytes received and bytes sent, separated
         // by spaces. With nothing stored it reads, for example, 0 (null) (null) 120 40.
         return start + " " + (ssid != null ? ssid.toString() : "(null)") + " "
               + (ssid != null ? ssid.getBssid() : "(null)") + " " + wifiSessionReceived + " "
               + wifiSessionSent;
      }
      catch(Exception e)
      {
         // Any exception gives an empty header instead of propagating, and the lock is still
         // released in finally.
         Hotspot.hotspotLog(logTag, "Exception in getSessionEndHeader: " + e.toString());
         return "";
      }
      finally
      {
         unLockUpdateCounter();
      }
   }
   
   /**
    * @return String part of log message to complete the header
    */
   public String getSessionUpdateHeader()
   {
      lockUpdateCounter();
      try
      {
         // Unlike getSessionEndHeader, this checks no registration and gives only the received and
         // sent figures, for example 120 40.
         getUpdatedCounterValues(false);
         long wifiSessionReceived = getWifiRxValue() - getWifiSessionStartRxValue();
         long wifiSessionSent = getWifiTxValue() - getWifiSessionStartTxValue();
         
         return wifiSessionReceived + " " + wifiSessionSent;
      }
      catch(Exception e)
      {
         Hotspot.hotspotLog(logTag, "Exception in getSessionUpdateHeader: " + e.toString());
         return "";
      }
      finally
      {
         unLockUpdateCounter();
      }
   }

   /**
    * @return long - get received session data by tracker and update last update tracker value.
    */
   public long getSessionUpdateMobileRx()
   {
      if (!mRegistered)
      {
         return 0;
      }
      
      lockUpdateCounter();
      try
      {
         getUpdatedCounterValues(false);
         // Delta since this method's previous call, measured against its own last-report baseline
         // and handled like the aggregate-report reader. All baseline writes here are applied, not
         // committed.
         long mobileReceived = getMobileRxValue() - getMobileRxValueLastReport();
         
         if (mobileReceived < 0)
         {
            mobileReceived = getMobileRxValue();
            setMobileRxValueLastReport(mobileReceived, false);
         }
         else if (mobileReceived > 0)
         {
            setMobileRxValueLastReport(getMobileRxValueLastReport() + mobileReceived, false);
         }
         // The delta is added to the aggregate for the current generation; for example, with a
         // null generation a delta of 700 grows the unknown aggregate by 700. setMobile4G calls
         // this before switching, so earlier bytes land under the old generation.
         if(mMobileDataIs4g == null )
            setMobileRxValueAggregateUnknown(getMobileRxValueAggregateUnknown() + mobileReceived, false);
         else if (mMobileDataIs4g)
            setMobileRxValueAggregate4G(getMobileRxValueAggregate4G() + mobileReceived, false);
         else
            setMobileRxValueAggregate3G(getMobileRxValueAggregate3G() + mobileReceived, true);

         return mobileReceived;
      } 
      catch(Exception e)
      {
         Hotspot.hotspotLog(logTag, "Exception in getSessionUpdateMobileRx: " + e.toString());
         return 0L;
      }
      finally
      {
         unLockUpdateCounter();
      }
   }
   
   /**
    * @return long - get Mobile sent session data by tracker and update last update tracker value.
    */
   @SuppressLint("Unused")
   public long getSessionUpdateMobileTx()
   {
      if (!mRegistered)
         return 0;
      
      lockUpdateCounter();
      try
      {
         getUpdatedCounterValues(false);
         // Mirrors getSessionUpdateMobileRx for sent bytes, with its own last-report baseline and
         // the same generation routing. In this version, too, only the 3G branch commits.
         long mobileSent = getMobileTxValue() - getMobileTxValueLastReport();
         
         if (mobileSent < 0)
         {
            mobileSent = getMobileTxValue();
            setMobileTxValueLastReport(mobileSent, false);
         }
         else if (mobileSent > 0)
         {
            setMobileTxValueLastReport(getMobileTxValueLastReport() + mobileSent, false);
         }
         
         if(mMobileDataIs4g == null )
            setMobileTxValueAggregateUnknown(getMobileTxValueAggregateUnknown() + mobileSent, false);
         else if (mMobileDataIs4g)
            setMobileTxValueAggregate4G(getMobileTxValueAggregate4G() + mobileSent, false);
         else
            setMobileTxValueAggregate3G(getMobileTxValueAggregate3G() + mobileSent, true);

         return mobileSent;
      }
      
      catch(Exception e)
      {
         Hotspot.hotspotLog(logTag, "Exception in getSessionUpdateMobileTx: " + e.toString());
         return 0L;
      }
      finally
      {
         unLockUpdateCounter();
      }
   }

   /**
    * @return long - get received session data by tracker and update last update tracker value.
    */
   public long getSessionUpdateRx()
   {
      if (!mRegistered)
         return 0;
      
      lockUpdateCounter();
      try
      {
         getUpdatedCounterValues(false);
         // Session bytes so far. The start values are not moved, so repeated calls during one
         // session return a growing figure, and a negative result reads as 0.
         long wifiSessionReceived = getWifiRxValue() - getWifiSessionStartRxValue();
         return wifiSessionReceived >= 0 ? wifiSessionReceived : 0;
      } finally
      {
         unLockUpdateCounter();
      }
   }
   
   /**
    * @return long - get sent session data by tracker and update last update tracker value.
    */
   public long getSessionUpdateTx()
   {
      if (!mRegistered)
         return 0;
      
      lockUpdateCounter();
      try
      {
         getUpdatedCounterValues(false);
         // Same as getSessionUpdateRx for sent bytes. It clamps at 0 and leaves the session start
         // value alone.
         long wifiSessionSent = getWifiTxValue() - getWifiSessionStartTxValue();
         return wifiSessionSent >= 0 ? wifiSessionSent : 0;
      } finally
      {
         unLockUpdateCounter();
      }
   }
   
   /** 
    * Updates stored stats based on tracker deltas
    * 
    * This method compares the current traffic totals with the saved tracker values, adds the differences to the
    * stored statistics and saves the current totals as the new tracker values. A tracker above the current total
    * is treated as zero.
    * 
    * @param forceWifi true to add the wifi deltas even when wifi is not connected
    * @return UpdatedCounters object with updated values
    */
   public UpdatedCounters getUpdatedCounterValues(boolean forceWifi)
   {
      lockUpdateCounter();
      try
      {
         // A new TrafficStats object is built on each call. The stored trackers hold the totals
         // that were seen on the previous call.
         TrafficStats stats = new TrafficStats();
         // Wifi connectivity is sampled once per call and decides below whether the wifi deltas
         // are added.
         boolean isConnectedToWifi = CoreUtils.isWifiConnected(mContext, null);
         long receivedMobileSaved = getMobileRxValue();
         long sentMobileSaved = getMobileTxValue();
         long receivedWifiSaved = getWifiRxValue();
         long sentWifiSaved = getWifiTxValue();
         
         long receivedMobileT = getMobileRxValueTracker();
         long sentMobileT = getMobileTxValueTracker();
         long receivedWifiT = getWifiRxValueTracker();
         long sentWifiT = getWifiTxValueTracker();
         
         // current totals
         long receivedMobileTotal = stats.getMobileRxBytes();
         long sentMobileTotal = stats.getMobileTxBytes();
         long receivedWifiTotal = stats.getWifiRxBytes();
         long sentWifiTotal = stats.getWifiTxBytes();
         
         Hotspot.hotspotLog(logTag, "CURRENT STATS VALUES " + receivedMobileTotal + " "
               + sentMobileTotal + " " + receivedWifiTotal + " " + sentWifiTotal);
         Hotspot.hotspotLog(logTag, "SAVED STATS VALUES " + receivedMobileSaved + " "
               + sentMobileSaved + " " + receivedWifiSaved + " " + sentWifiSaved);
         // A current total below its tracker means the source count started over, so the tracker
         // is treated as 0 and the whole total counts. For example, tracker 5000 with total 300
         // gives a delta of 300, not -4700; saved 1000, tracker 5000 and total 5600 gives a delta
         // of 600 and a new total of 1600.
         if (receivedMobileTotal < receivedMobileT)
         {
            Hotspot.hotspotLog(logTag, "mobileReceived < mRxt: " + receivedMobileTotal + " "
                  + receivedMobileT);
            receivedMobileT = 0;
         }
         
         if (sentMobileTotal < sentMobileT)
         {
            Hotspot.hotspotLog(logTag, "mobileSent < mTxt: " + sentMobileTotal + " " + sentMobileT);
            sentMobileT = 0;
         }
         
         if (receivedWifiTotal < receivedWifiT)
         {
            Hotspot.hotspotLog(logTag, "wifiReceived < wRxt: " + receivedWifiTotal + " "
                  + receivedWifiT);
            receivedWifiT = 0;
         }
         
         if (sentWifiTotal < sentWifiT)
         {
            Hotspot.hotspotLog(logTag, "wifiSent < wTxt: " + sentWifiTotal + " " + sentWifiT);
            sentWifiT = 0;
         }
         
         // track change
         long mobileReceivedDelta = receivedMobileTotal - receivedMobileT;
         long mobileSentDelta = sentMobileTotal - sentMobileT;
         long wifiReceivedDelta = receivedWifiTotal - receivedWifiT;
         long wifiSentDelta = sentWifiTotal - sentWifiT;
         
         // get new mobile totals
         long mobileReceivedNew = receivedMobileSaved + mobileReceivedDelta;
         long mobileSentNew = sentMobileSaved + mobileSentDelta;
         // The wifi totals start from the saved values and grow only when wifi is connected or
         // forceWifi is set.
         long wifiReceivedNew = receivedWifiSaved;
         long wifiSentNew = sentWifiSaved;
         
         // add wifi badwidth only when wifi is in use
         if (isConnectedToWifi || forceWifi)
         {
            wifiReceivedNew += wifiReceivedDelta;
            wifiSentNew += wifiSentDelta;
            
            setWifiRxValue(wifiReceivedNew, false);
            // The one-argument setter commits, which closes the wifi batch.
            setWifiTxValue(wifiSentNew);
         }
         
         setMobileRxValue(mobileReceivedNew, false);
         setMobileTxValue(mobileSentNew, false);
         // Each tracker moves to its current total whether or not its delta was added. Wifi bytes
         // seen while disconnected, with forceWifi false, therefore never reach the stored wifi
         // totals.
         setMobileRxValueTracker(receivedMobileTotal, false);
         setMobileTxValueTracker(sentMobileTotal, false);
         setWifiRxValueTracker(receivedWifiTotal, false);
         setWifiTxValueTracker(sentWifiTotal);
         
         // The summaries get all four deltas, including wifi deltas skipped above. They are
         // updated while the same lock is still held.
         updateUsageSummaryStats(mobileReceivedDelta, mobileSentDelta, wifiReceivedDelta,
               wifiSentDelta);
         
         Hotspot.hotspotLog(logTag, "ADJUSTED STATS VALUES " + mobileReceivedNew + " "
               + mobileSentNew + " " + wifiReceivedNew + " " + wifiSentNew);
         // The values returned are the new stored totals, not the deltas.
         return new UpdatedCounters(mobileReceivedNew, mobileSentNew, wifiReceivedNew, wifiSentNew);
         
      } finally
      {
         unLockUpdateCounter();
      }
   }
   
   /**
    * Public readers for the period summaries. Each returns 0 until the first update after its
    * reset.
    */
   public long getUsageSummaryDailyMobileRX()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0)
            .getLong(USAGE_SUMMARY_DAILY_MOBILE_RX, 0);
   }
   
   public long getUsageSummaryDailyMobileTX()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0)
            .getLong(USAGE_SUMMARY_DAILY_MOBILE_TX, 0);
   }
   
   public long getUsageSummaryDailyWifiRX()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0)
            .getLong(USAGE_SUMMARY_DAILY_WIFI_RX, 0);
   }
   
   public long getUsageSummaryDailyWifiTX()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0)
            .getLong(USAGE_SUMMARY_DAILY_WIFI_TX, 0);
   }
   
   public long getUsageSummaryMonthlyMobileRX()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0).getLong(
            USAGE_SUMMARY_MONTHLY_MOBILE_RX, 0);
   }
   
   public long getUsageSummaryMonthlyMobileTX()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0).getLong(
            USAGE_SUMMARY_MONTHLY_MOBILE_TX, 0);
   }
   
   public long getUsageSummaryMonthlyWifiRX()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0)
            .getLong(USAGE_SUMMARY_MONTHLY_WIFI_RX, 0);
   }
   
   public long getUsageSummaryMonthlyWifiTX()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0)
            .getLong(USAGE_SUMMARY_MONTHLY_WIFI_TX, 0);
   }
   
   public long getUsageSummaryWeeklyMobileRX()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0).getLong(
            USAGE_SUMMARY_WEEKLY_MOBILE_RX, 0);
   }
   
   public long getUsageSummaryWeeklyMobileTX()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0).getLong(
            USAGE_SUMMARY_WEEKLY_MOBILE_TX, 0);
   }
   
   public long getUsageSummaryWeeklyWifiRX()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0).getLong(
            USAGE_SUMMARY_WEEKLY_WIFI_RX, 0);
   }
   
   public long getUsageSummaryWeeklyWifiTX()
   {
      return mContext.getSharedPreferences(OFFLOAD_BUNDLE, 0).getLong(
            USAGE_SUMMARY_WEEKLY_WIFI_TX, 0);
   }
   
   /** 
    * Updates data when shutting down.
    */
   public void onShutDown()
   {
      // save away wifi session values
      Hotspot.hotspotLog(logTag, "onShutDown");
      // Folds the traffic since the last update into the stored totals and trackers. Wifi deltas
      // are kept only if wifi is connected at this moment.
      getUpdatedCounterValues(false);
   }
   
   /** 
    * Use sparingly, zeros all of the rx and tx values
    */
   public void resetStats()
   {
      // Stored totals go to 0 and trackers to the current totals, so the next
      // getUpdatedCounterValues counts only bytes after this call. Session start values and
      // reporting baselines are left as they are, and the session readers handle the negative
      // differences this causes by clamping or resetting.
      TrafficStats stats = new TrafficStats();
      setWifiRxValue(0, false);
      setWifiTxValue(0, false);
      setMobileRxValue(0, false);
      setMobileTxValue(0, true);
      
      setWifiRxValueTracker(stats.getWifiRxBytes(), false);
      setWifiTxValueTracker(stats.getWifiTxBytes(), false);
      setMobileRxValueTracker(stats.getMobileRxBytes(), false);
      setMobileTxValueTracker(stats.getMobileTxBytes(), true);
   }
   
   /**
    * Setter for resetting usage summary daily values
    */
   public void resetUsageSummaryDaily()
   {
      // Uses the unclamped setter, and only the last of the four writes commits.
      setSharedPrefLongValue(USAGE_SUMMARY_DAILY_MOBILE_RX, 0, false);
      setSharedPrefLongValue(USAGE_SUMMARY_DAILY_MOBILE_TX, 0, false);
      setSharedPrefLongValue(USAGE_SUMMARY_DAILY_WIFI_RX, 0, false);
      setSharedPrefLongValue(USAGE_SUMMARY_DAILY_WIFI_TX, 0, true);
   }
   
   /**
    * Setter for resetting usage summary monthly values
    */
   public void resetUsageSummaryMonthly()
   {
      // Same pattern as the daily reset, applied to the monthly keys.
      setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_MOBILE_RX, 0, false);
      setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_MOBILE_TX, 0, false);
      setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_WIFI_RX, 0, false);
      setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_WIFI_TX, 0, true);
   }
   
   /**
    * Setter for resetting usage summary weekely values
    */
   public void resetUsageSummaryWeekly()
   {
      // Same pattern as the daily reset, applied to the weekly keys.
      setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_MOBILE_RX, 0, false);
      setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_MOBILE_TX, 0, false);
      setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_WIFI_RX, 0, false);
      setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_WIFI_TX, 0, true);
   }
   
   public void sessionEnded()
   {
      // update to new values
      
      lockUpdateCounter();
      try
      {
         // forceWifi is true so that the ending session's wifi bytes are kept even if wifi is no
         // longer reported as connected.
         getUpdatedCounterValues(true);
         // Clamped at 0. For example, a stored wifi received total of 9000 with a session start of
         // 7000 adds 2000 to the open or secure total.
         long wifiSessionReceived = Math.max(0, getWifiRxValue() - getWifiSessionStartRxValue());
         long wifiSessionSent = Math.max(0, getWifiTxValue() - getWifiSessionStartTxValue());
         
         // need to update the ssid associated with this session start cycle
         
         // this logic is also in set start values, be sure to cange in both places
         setWifiSessionStartSsid(null, false);
         setWifiSessionStartTime(0, true);
         
         // The bucket follows mWifiDataIsSecure as it stands at the end of the session. In the
         // secure branch both writes commit; in the open branch the second write commits.
         if (mWifiDataIsSecure)
         {
            setSecureWifiTxValue(getSecureWifiTxValue() + wifiSessionSent, true);
            setSecureWifiRxValue(getSecureWifiRxValue() + wifiSessionReceived, true);
         }
         else
         {
            setOpenWifiTxValue(getOpenWifiTxValue() + wifiSessionSent, false);
            setOpenWifiRxValue(getOpenWifiRxValue() + wifiSessionReceived, true);
         }
         
         // restart the session counters from the current totals
         setWifiSessionStartTxValue(getWifiTxValue(), false);
         setWifiSessionStartRxValue(getWifiRxValue(), true);
      }
      // be safe
      catch(Exception e)
      {
         // Exceptions are logged and swallowed, and the finally block still releases the lock.
         Hotspot.hotspotLog(logTag, "Exception in sessionEnded: " + e.toString());
      }
      finally
      {
         unLockUpdateCounter();
      }
   }
   
   /** Set the mobile generation
    * 
    * @param is4g true if on 4g data
    */
   public void setMobile4G(boolean is4g)
   {
      Hotspot.hotspotLog(logTag, "setMobile4G " + is4g);
      // update data with old values
      getSessionUpdateMobileRx();
      getSessionUpdateMobileTx();
      
      // Assigned after the flush, so bytes before the switch count under the previous generation.
      // When the instance is unregistered, the flush returns 0 and nothing is filed.
      mMobileDataIs4g = is4g;
   }
   
   public void setRegistration(boolean registered)
   {
      // Read at call time by the session methods. Changing it does not alter any stored counter.
      mRegistered = registered;
   }
   
   /** Set the security type for the current transaction
    * 
    * @param security - true for secure
    */
   public void setSecurityType(boolean security)
   {
      // Affects only later folds by sessionEnded and updateAggregateTrafficStats. The next session
      // start made by updateSessionStartValues overwrites it.
      mWifiDataIsSecure = security;
   }
   
   /**
    * Updates reporters with session update data
    * 
    * @param screenOff true to report only the mobile session values
    */
   public void updateAggregateTrafficStats(boolean screenOff)
   {
      lockUpdateCounter();
      try
      {
         // forceWifi is false here, so wifi deltas are added only while connected, unlike in
         // sessionEnded.
         getUpdatedCounterValues(false);
         // Session bytes are measured from the session start values. After resetStats, which
         // leaves those start values alone, the difference can be negative, so it is clamped to 0.
         long wifiSessionReceived = Math.max(0, getWifiRxValue() - getWifiSessionStartRxValue());
         long wifiSessionSent = Math.max(0, getWifiTxValue() - getWifiSessionStartTxValue());
         // Session bytes go into the open or secure total for the current security type. Each
         // second write commits the pair.
         if (mWifiDataIsSecure)
         {
            setSecureWifiTxValue(getSecureWifiTxValue() + wifiSessionSent, false);
            setSecureWifiRxValue(getSecureWifiRxValue() + wifiSessionReceived, true);
         }
         else
         {
            setOpenWifiTxValue(getOpenWifiTxValue() + wifiSessionSent, false);
            setOpenWifiRxValue(getOpenWifiRxValue() + wifiSessionReceived, true);
         }
         // the session start moves to the totals just added, so the next update adds only new bytes
         setWifiSessionStartTxValue(getWifiTxValue(), false);
         setWifiSessionStartRxValue(getWifiRxValue(), true);
         // done updating, get cell info
         getSessionUpdateMobileRx();
         getSessionUpdateMobileTx();
         
         // These will either be session or stats values.  Always collect these.
         mAnalyticsReporter.setValue("srorx", getOpenWifiRxValue());
         mAnalyticsReporter.setValue("srotx", getOpenWifiTxValue());
         mAnalyticsReporter.setValue("srsrx", getSecureWifiRxValue());
         mAnalyticsReporter.setValue("srstx", getSecureWifiTxValue());
         mAnalyticsReporter.setValue("sroct", getWifiConnections());
         mAnalyticsReporter.setValue("srsct", getSecureWifiConnections());
         
         // Both branches send the two aggregate-report mobile deltas and so advance that baseline.
         // Without screenOff, the same two keys are then set again with the unknown-generation
         // aggregates, and the 3G and 4G aggregates are added.
         if (screenOff)
         {
            // session received
            mAnalyticsReporter.setValue("srmurx", getAndUpdateMobileRxSessionDataByAggregateReport());
            // session sent
            mAnalyticsReporter.setValue("srmutx", getAndUpdateMobileTxSessionDataByAggregateReport());
         }
         else
         {
            mAnalyticsReporter.setValue("srmurx", getAndUpdateMobileRxSessionDataByAggregateReport());
            mAnalyticsReporter.setValue("srmutx", getAndUpdateMobileTxSessionDataByAggregateReport());
            mAnalyticsReporter.setValue("srmurx", getMobileRxValueAggregateUnknown());
            mAnalyticsReporter.setValue("srmutx", getMobileTxValueAggregateUnknown());
            mAnalyticsReporter.setValue("srm3rx", getMobileRxValueAggregate3G());
            mAnalyticsReporter.setValue("srm3tx", getMobileTxValueAggregate3G());
            mAnalyticsReporter.setValue("srm4rx", getMobileRxValueAggregate4G());
            mAnalyticsReporter.setValue("srm4tx", getMobileTxValueAggregate4G());
         }
      } catch(Exception e)
      {
         // Exceptions are logged and swallowed, including any raised by the reporter calls, and
         // the lock is released in finally.
         Hotspot.hotspotLog(logTag, "Exception in updateAggregateTrafficStats: " + e.toString());
      }
      finally
      {
         unLockUpdateCounter();
      }
   }
   
   /** Stores data for a starting session or roaming session
    * 
    * Useful for the beginning or roaming.  The method will perform the required steps to save the data refresh 
    * session start variables so that better stats consumption can be performed at the end.
    * 
    * 
    * @param currentTime session start time
    */
   public void updateSessionStartValues(long currentTime, SSID ssid, boolean scanResultSecurity, boolean roaming, boolean surfaceAPI_4glte)
   {
      // A null ssid leaves all session state unchanged.
      if (ssid == null)
      {
         Hotspot.hotspotLog(logTag, "ssid AND bssid null, bypassing updateSessionStartValues");
         return;
      }
      
      // Read before the lock is taken. When nothing is stored, any non-null ssid starts a session;
      // otherwise a match under compareTo with SSID.MODE_ALL returns early unless roaming is set.
      SSID existingSSID = getWifiSessionStartSsid();
      
      // Only update if roaming or not the same
      if ( ! roaming && existingSSID != null && ssid.compareTo(existingSSID, SSID.MODE_ALL) )
      {
         return; // same SSID not roaming, no change
      }
      
      lockUpdateCounter();
      try
      {
         // Counts traffic up to now, including wifi, before the snapshot is taken, so the new
         // session's start values leave out bytes from the previous session.
         getUpdatedCounterValues(true);
         setWifiSessionStartSsid(ssid, false);
         setWifiSessionStartTime(currentTime, false);
         setWifiSessionStartTxValue(getWifiTxValue(), false);
         setWifiSessionStartRxValue(getWifiRxValue(), true);
         // Security and generation are replaced for the new session, and then the matching
         // connection count grows by 1. A roaming call for the same ssid therefore also counts as
         // a new connection.
         mWifiDataIsSecure = scanResultSecurity;
         mMobileDataIs4g = surfaceAPI_4glte;
         
         if (mWifiDataIsSecure)
         {
            setSecureWifiConnections(getSecureWifiConnections() + 1, true);
         }
         else
         {
            setWifiConnections(getWifiConnections() + 1, true);
            
         }
      } catch(Exception e)
      {
         Hotspot.hotspotLog(logTag, "Exception in updateSessionStartValues: " + e.toString());
      }
      finally
      {
         unLockUpdateCounter();
      }
   }
   
   /** Updates daily, monthly, and weekly usage summary stats
    * 
    * @param mobileReceived
    * @param mobileSent
    * @param wifiReceived
    * @param wifiSent
    */
   private void updateUsageSummaryStats(long mobileReceived, long mobileSent, long wifiReceived,
         long wifiSent)
   {
      // Called from getUpdatedCounterValues with the lock held. Each period total is read,
      // increased by the deltas and written back, and only the final write commits; for example,
      // daily wifi received 4000 with a delta of 250 becomes 4250, and the weekly and monthly
      // values grow by the same 250.
      long usageSummaryDailyMobileRX = getUsageSummaryDailyMobileRX();
      long usageSummaryDailyMobileTX = getUsageSummaryDailyMobileTX();
      long usageSummaryDailyWifiRX = getUsageSummaryDailyWifiRX();
      long usageSummaryDailyWifiTX = getUsageSummaryDailyWifiTX();
      
      long usageSummaryDailyMobileRXNew = usageSummaryDailyMobileRX + mobileReceived;
      long usageSummaryDailyMobileTXNew = usageSummaryDailyMobileTX + mobileSent;
      long usageSummaryDailyWifiRXNew = usageSummaryDailyWifiRX + wifiReceived;
      long usageSummaryDailyWifiTXNew = usageSummaryDailyWifiTX + wifiSent;
      
      long usageSummaryWeeklyMobileRX = getUsageSummaryWeeklyMobileRX();
      long usageSummaryWeeklyMobileTX = getUsageSummaryWeeklyMobileTX();
      long usageSummaryWeeklyWifiRX = getUsageSummaryWeeklyWifiRX();
      long usageSummaryWeeklyWifiTX = getUsageSummaryWeeklyWifiTX();
      
      long usageSummaryWeeklyMobileRXNew = usageSummaryWeeklyMobileRX + mobileReceived;
      long usageSummaryWeeklyMobileTXNew = usageSummaryWeeklyMobileTX + mobileSent;
      long usageSummaryWeeklyWifiRXNew = usageSummaryWeeklyWifiRX + wifiReceived;
      long usageSummaryWeeklyWifiTXNew = usageSummaryWeeklyWifiTX + wifiSent;
      
      long usageSummaryMonthlyMobileRX = getUsageSummaryMonthlyMobileRX();
      long usageSummaryMonthlyMobileTX = getUsageSummaryMonthlyMobileTX();
      long usageSummaryMonthlyWifiRX = getUsageSummaryMonthlyWifiRX();
      long usageSummaryMonthlyWifiTX = getUsageSummaryMonthlyWifiTX();
      
      long usageSummaryMonthlyMobileRXNew = usageSummaryMonthlyMobileRX + mobileReceived;
      long usageSummaryMonthlyMobileTXNew = usageSummaryMonthlyMobileTX + mobileSent;
      long usageSummaryMonthlyWifiRXNew = usageSummaryMonthlyWifiRX + wifiReceived;
      long usageSummaryMonthlyWifiTXNew = usageSummaryMonthlyWifiTX + wifiSent;
      
      setSharedPrefLongValue(USAGE_SUMMARY_DAILY_MOBILE_RX, usageSummaryDailyMobileRXNew, false);
      setSharedPrefLongValue(USAGE_SUMMARY_DAILY_MOBILE_TX, usageSummaryDailyMobileTXNew, false);
      setSharedPrefLongValue(USAGE_SUMMARY_DAILY_WIFI_RX, usageSummaryDailyWifiRXNew, false);
      setSharedPrefLongValue(USAGE_SUMMARY_DAILY_WIFI_TX, usageSummaryDailyWifiTXNew, false);
      
      setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_MOBILE_RX, usageSummaryWeeklyMobileRXNew, false);
      setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_MOBILE_TX, usageSummaryWeeklyMobileTXNew, false);
      setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_WIFI_RX, usageSummaryWeeklyWifiRXNew, false);
      setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_WIFI_TX, usageSummaryWeeklyWifiTXNew, false);
      
      setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_MOBILE_RX, usageSummaryMonthlyMobileRXNew,
            false);
      setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_MOBILE_TX, usageSummaryMonthlyMobileTXNew,
            false);
      setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_WIFI_RX, usageSummaryMonthlyWifiRXNew, false);
      setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_WIFI_TX, usageSummaryMonthlyWifiTXNew, true);
      Hotspot.hotspotLog(logTag, "updateUsageSummaryStats dailyWifiTXNew: "
            + usageSummaryDailyWifiTXNew + ", dailyWifiRXNew: " + usageSummaryDailyWifiRXNew
            + ", wifiTxDelta: " + wifiSent + ", wifiRxDelta: " + wifiReceived);
   }
}
