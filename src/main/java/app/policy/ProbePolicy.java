/*
 * Loads a list of device manufacturers and models excluded from probing, from an XML config in the
 * app profile. initialize creates a new ProbePolicyParser and feeds it the file, and
 * getProbeExcludedManufacturers then returns what the parser collected. Each ExcludedManufacturer
 * either excludes all of its devices or lists ExcludedModel entries bounded by OS versions.
 */
package app.policy;

import android.content.Context;

import app.util.Logger2;
import app.connectivity.profile.ConfigFileId;
import app.connectivity.profile.ConfigManager;
import app.connectivity.profile.ProbePolicyParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProbePolicy {
    private static final ConfigFileId configId = new ConfigFileId("GlobalCMPolicy", "XML");
	
	private Context context;
	private ProbePolicyParser manufacturerPolicy;
	public ProbePolicy(Context context) {
		this.context = context;
	}
	
	public static class ExcludedManufacturer {
		private final String name;
		private final boolean excludeAll;
		/**
		 * Starts empty so getModels never returns null. addModels appends to it, and getModels
		 * hands out this list itself.
		 */
		private List<ExcludedModel> models = new ArrayList<ExcludedModel>();
		
		public ExcludedManufacturer(String name, boolean excludeAll) {
		    this.name = name;
		    this.excludeAll = excludeAll;
		}
		
		public void addModels(List<ExcludedModel> m) {
			models.addAll(m);
		}
		
		public List<ExcludedModel>getModels() {
			return models;
		}

		public String getName() {
			return name;
		}

		public boolean isExcludeAll() {
			return excludeAll;
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Name:").append(name).append(", ");
			sb.append("ExcludeAll:").append(excludeAll).append(", ");
			// Models are printed only when there are some, e.g. "Name:M1, ExcludeAll:false,
			// Models:{[Name:X] }, ".
			if (models != null && models.size() > 0) {
				sb.append("Models:{");
				for (ExcludedModel m : models) {
					sb.append(m.toString()).append(" ");
				}
				sb.append("}, ");
			}
			return sb.toString();
		}
		
		public static class ExcludedModel {
			private int minOsVersion;
			private int maxOsVersion;
			private String name;
			
			public int getMaxOsVersion() {
				return maxOsVersion;
			}
			public int getMinOsVersion() {
				return minOsVersion;
			}
			public String getName() {
				return name;
			}
			public void setMaxOsVersion(int maxOsVersion) {
				this.maxOsVersion = maxOsVersion;
			}
			public void setMinOsVersion(int minOsVersion) {
				this.minOsVersion = minOsVersion;
			}
			public void setName(String name) {
				this.name = name;
			}
			
			@Override
			public String toString() {
				StringBuilder sb = new StringBuilder();
				sb.append("[Name:").append(name);
				// A version of 0 counts as unset and is left out, so min 21 with max 0 prints
				// "[Name:X, MinSdkVersion:21]".
				if (minOsVersion != 0) {
					sb.append(", ").append("MinSdkVersion:").append(minOsVersion);
				}
				if (maxOsVersion != 0) {
					sb.append(", ").append("MaxSdkVersion:").append(maxOsVersion);
				}
				sb.append("]");
				return sb.toString();
			}
		}
	}
	
	/*
	 * For the Probe Policies that are loaded from an app profile
	 */
	private void loadPolicyFile(Context context) {
		// Load the app Profile xml
		
		ConfigManager.ConfigLocation[] searchPaths = { 
				ConfigManager.ConfigLocation.AppProfile 
		};
		// Only the app profile location is searched. If no file exists there, the freshly created
		// parser is left without input.
		ConfigManager cmgr = ConfigManager.getInstance(context);
		File configFile = cmgr.findConfigFile(searchPaths, configId);
		if (configFile != null && configFile.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(configFile);
				manufacturerPolicy.readXML(fis);
			} catch (Exception e) {
				// Read and parse errors are only logged, and initialize returns normally either
				// way.
				Logger2.e("SMC.ProbePolicy", "Exception:", e.getMessage());
			} 
			finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException ioe) {
						Logger2.e("SMC.ProbePolicy", "IOException:", ioe.getMessage());
					}
				}
			}
		}
	}
	
	public List<ExcludedManufacturer> getProbeExcludedManufacturers() {
		// Before initialize the parser is null, so a new empty list is returned instead of null.
		return (manufacturerPolicy != null ? manufacturerPolicy.getManufacturers() : new ArrayList<ExcludedManufacturer>());
	}
	
	public void initialize() {
		// Each call replaces the parser, so repeated calls reload from scratch rather than add to
		// earlier results.
		manufacturerPolicy = new ProbePolicyParser();

		// Apply app profile, if any
		loadPolicyFile(context);
	}
}
