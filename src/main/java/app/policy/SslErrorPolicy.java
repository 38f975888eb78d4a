/*
 * Holds per-host SSL error settings read from the global XML policy in the app profile. The
 * parser's callback appends an SslErrorConfig (an error type plus whether to ignore it) to its
 * host's list, and getSslConfig returns that list. initialize clears the map and rereads the file,
 * reusing the parser built in the constructor.
 */
package app.policy;

import android.content.Context;

import app.util.Logger2;
import app.connectivity.profile.ConfigFileId;
import app.connectivity.profile.ConfigManager;
import app.connectivity.profile.SslPolicyParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SslErrorPolicy {
	public enum SslErrorType {
		NONE,
		UNTRUSTED,
		EXPIRED, 
		INVALID;
	}
	
	public class SslErrorConfig {
		private SslErrorType errorType;
		private boolean ignore;
		SslErrorConfig(SslErrorType errorType, boolean ignore) {
			super();
			this.errorType = errorType;
			this.ignore = ignore;
		}
		
		public SslErrorType getErrorType() {
			return errorType;
		}

		public boolean shouldIgnore() {
			return this.ignore;
		}
	}
	
	private String TAG = SslErrorPolicy.class.getName();
	private static final ConfigFileId configId = new ConfigFileId("GlobalCMPolicy", "XML");

	private HashMap<String, List<SslErrorConfig>> sslConfigs;
	
	public SslErrorPolicy() {
		sslConfigs = new HashMap<String, List<SslErrorConfig>>();
		parser = new SslPolicyParser(new SslPolicyParser.SslPolicyListener() {

			@Override
			public void addSslError(SslErrorType errorType, String host, boolean ignore) {
				// Entries accumulate, so a host reported twice gets a two-item list in the order
				// the parser reports them.
				List <SslErrorConfig> sslErrorConfig = sslConfigs.get(host);
				if (sslErrorConfig == null) {
					sslErrorConfig = new ArrayList<SslErrorConfig>();
					sslErrorConfig.add(new SslErrorConfig(errorType, ignore));
					sslConfigs.put(host, sslErrorConfig);
				} else {
					sslErrorConfig.add(new SslErrorConfig(errorType, ignore));
					sslConfigs.put(host, sslErrorConfig);
				}
			}
		});
	}
	
	public SslPolicyParser parser;
	
	public List<SslErrorConfig> getSslConfig(String host) {
		// Returns null for a host with no entries, and otherwise the stored list itself.
		return sslConfigs.get(host);
	}

	public void initialize(Context context) {
		// Clearing first keeps a reload from adding duplicate entries to each host's list.
		sslConfigs.clear();
		loadConfig(context);
	}
	
	private void loadConfig(Context context){
		// Load the app Profile xml
		
		ConfigManager.ConfigLocation[] searchPaths = { 
				ConfigManager.ConfigLocation.AppProfile 
		};
		ConfigManager cmgr = ConfigManager.getInstance(context);
		File configFile = cmgr.findConfigFile(searchPaths, configId);
		// A missing file leaves the map empty after the clear, and read or parse errors are only
		// logged.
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
}
