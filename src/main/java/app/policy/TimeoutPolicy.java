/*
 * Supplies timeout and retry settings for connection steps, read from the global XML policy in the
 * app profile. The parser's callback stores each setting either as a default for a TimeoutType or
 * under a key built from SSID and type. getTimeout prefers the SSID-specific entry and falls back
 * to the default. ArrayIterable gives a read-only iterator over an array copy of the retry list.
 */
package app.policy;

import android.content.Context;

import app.util.Logger2;
import app.connectivity.profile.ConfigFileId;
import app.connectivity.profile.ConfigManager;
import app.connectivity.profile.TimeoutPolicyParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class TimeoutPolicy {
	
	public static enum TimeoutType {
		NONE,
		AM_I_ON,
		AUTH_POST_CRED
	}
	
	public static class TimeoutConfig {
		protected int defaultTimeout;
		public TimeoutConfig(int t, TimeoutType type, ArrayList<Integer> retry) {
			this.retryAttempts = retry;
			this.defaultTimeout = t;
		}
		public int getDefaultTimeout() {
			return defaultTimeout;
		}
		/**
		 * Returns the number of retry entries, not their values; getRetryAttemptsIterator yields
		 * the values.
		 */
		public int getRetryAttempts() {
			return retryAttempts.size();
		}
		public Iterator<Integer> getRetryAttemptsIterator() {
			// The list is copied into an array first, so the returned iterator does not see later
			// changes to the list.
			Integer[] tmp = new Integer[retryAttempts.size()];
			tmp = retryAttempts.toArray(tmp);
			return new ArrayIterable<Integer>(tmp).iterator();
		}
		protected ArrayList<Integer> retryAttempts = new ArrayList<Integer>();
	}
	
	private String TAG = TimeoutPolicy.class.getName();
	private static final ConfigFileId configId = new ConfigFileId("GlobalCMPolicy", "XML");
	private HashMap<TimeoutType, TimeoutConfig> defaultTimeouts;
	private HashMap<String, TimeoutConfig> networkTimeouts;
	
	public TimeoutPolicy() {
		
		defaultTimeouts = new HashMap<TimeoutType, TimeoutConfig>();
		networkTimeouts = new HashMap<String, TimeoutConfig>();
		
		parser = new TimeoutPolicyParser(new TimeoutPolicyParser.TimeoutPolicyListener() {
			@Override
			public void addDefaultTimeout(int timeout, TimeoutType type, ArrayList<Integer> retryAttempts) {
				if (type == null) {
					Logger2.e(TAG, "invalid type");
					return;
				}
				TimeoutConfig timeoutConfig = new TimeoutConfig(timeout, type, retryAttempts);
				// A later default for the same type replaces the earlier one.
				defaultTimeouts.put(type, timeoutConfig);
			}

			@Override
			public void addNetworkTimeout(String ssid, int timeout, TimeoutType type, ArrayList<Integer> retryAttempts) {
				if (ssid == null || type == null) {
					Logger2.e(TAG, "invalid ssid/type");
					return;
				}
				TimeoutConfig timeoutConfig = new TimeoutConfig(timeout, type, retryAttempts);
				String key = networkKey(ssid, type);
				networkTimeouts.put(key, timeoutConfig);
			}
		});
	}
	
	private String networkKey(String ssid, TimeoutType type) {
		String key = "";
		if (ssid != null) {
			// The enum name goes into the key, so SSID "Cafe" with AM_I_ON gives "Cafe:AM_I_ON"; a
			// null SSID gives an empty key.
			key = ssid + ":" + type;
		}
		return key;
	}
	
	TimeoutPolicyParser parser;
	
	public TimeoutConfig getTimeout(String ssid, TimeoutType type) {
		TimeoutConfig timeout;
		String key = networkKey(ssid, type);
		timeout = networkTimeouts.get(key);
		// With no entry for this SSID and type, the default for the type is used. Null is returned
		// when neither exists, e.g. before initialize has run or when the file was missing.
		if (timeout == null) {
			timeout = defaultTimeouts.get(type);
		}
		return timeout;
	}

	public void initialize(Context context) {
		// Both maps are cleared before reading so that entries absent from the new file do not
		// survive a reload.
		defaultTimeouts.clear();
		networkTimeouts.clear();
		loadConfig(context);
	}
	
	private void loadConfig(Context context){
		// Load the app Profile xml
		
		ConfigManager.ConfigLocation[] searchPaths = { 
				ConfigManager.ConfigLocation.AppProfile 
		};
		ConfigManager cmgr = ConfigManager.getInstance(context);
		File configFile = cmgr.findConfigFile(searchPaths, configId);
		if (configFile != null && configFile.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(configFile);
				parser.readXML(fis);
			} catch (Exception e) {
				Logger2.e(TAG, "Exception:", e.getMessage());
			}
			finally {
				closeQuietly(fis);
			}
		}
	}
	
	private void closeQuietly(FileInputStream fis) {
		if (fis != null) {
			try {
				fis.close();
			} catch (IOException e) {
				Logger2.e(TAG, "IOException:", e.getMessage());
			}
		}
	}

	/**
	 * this is an iterable class
	 */
	static class ArrayIterable<T>
	  implements Iterable<T>
	{
	  private T[] items;

	  ArrayIterable(T[] items)
	  {
	    this.items = items;
	  }

	  public Iterator<T> iterator()
	  {
	    return new Iterator<T>()
	    {
	      private int index = 0;

	      public boolean hasNext()
	      {
	        // Iteration stops at the first null element as well as at the end of the array, so a
	        // null retry value hides every value after it.
	        return( index < ArrayIterable.this.size() && ArrayIterable.this.items[ index ] != null );
	      }

	      public T next()
	      {
	        return ArrayIterable.this.items[ index++ ];
	      }

	      public void remove()
	      {
	        throw new UnsupportedOperationException();
	      }
	    };
	  }

	  int size()
	  {
	    return this.items.length;
	  }
	}
}
