/*
 * Loads the inflight policy and answers which authentication services apply to a given Wi-Fi
 * network. initialize clears all maps, then picks the profile location holding the highest store
 * info id, finds the GlobalCMPolicy XML there and parses it twice: once for networks and
 * failovers, once for auth services. Parser listeners write straight into the maps, so results
 * parsed before an exception stay in place. getAuthServices joins the two maps, going from ssid to
 * service names to AuthService copies.
 */
package inflight.policy;

import android.content.Context;

import app.connectivity.profile.ConfigFileId;
import app.connectivity.profile.ConfigManager;
import app.connectivity.profile.ConfigManager.ConfigLocation;
import app.connectivity.profile.StoreInfoReader;

import app.connectivity.util.Conversions;
import app.util.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PolicyStore
{
	/**
	 * Keyed by authMethod; a later Service with the same method replaces the earlier one.
	 */
	private final HashMap<String, AuthService> authServices = new LinkedHashMap<String, AuthService>();
	

	private final HashMap<String, List<Failover>> failovers = new LinkedHashMap<String, List<Failover>>();

	/**
	 * Maps each ssid to its service names in document order; a name listed twice is kept twice.
	 */
	private final HashMap<String, List<String>> networkServices = new LinkedHashMap<String, List<String>>();

	/**
	 * Maps each store info id to the location it came from; readStoreInfo fills it and
	 * selectProfile reads it.
	 */
	private Map<Integer, ConfigLocation> profiles = new LinkedHashMap<Integer, ConfigLocation>();
	private static final ConfigFileId policyFile = new ConfigFileId("GlobalCMPolicy", "XML");
		
	
	/**
	 * Returns an empty list for an unknown ssid; service names with no matching AuthService are
	 * skipped, and each match is added as an AuthService.clone copy.
	 */
	public List<AuthService> getAuthServices(String ssid)
	{
		List<AuthService> services = new LinkedList<AuthService>();
		List<String> serviceNames = networkServices.get(ssid);
		if(serviceNames != null && serviceNames.size() > 0)
			for(String serviceName : serviceNames)
			{
				AuthService authService = authServices.get(serviceName);
				if(authService != null)
					services.add(authService.clone());
			}
		
		return services;
	}
	
	public void initialize(Context context)
	{
		// Clearing first keeps entries from an earlier load, including profile ids, out of the new
		// result.
		clearPolicies();
		loadPolicy(context);
	}

	private void clearPolicies() {
		networkServices.clear();
		authServices.clear();
		failovers.clear();
		profiles.clear();
		
	}
	
	private void loadPolicy(Context context)
	{
		
		ConfigLocation configLoc = selectProfile(context);
		
		// With no store info id found, or no policy file at the chosen location, the maps stay
		// empty.
		if(configLoc !=null)
		{
    		File policyFileFromProfile = ConfigManager.getInstance(context).findConfigFile(new ConfigLocation[]
    				{
    				configLoc
			}, policyFile);
    		
    		if(policyFileFromProfile!=null)
    		{
    			if(policyFileFromProfile.exists())
    			{
    				// Each pass opens the file again with its own parser and stream.
    				parseNetworks(policyFileFromProfile);
    				parseAuthServices(policyFileFromProfile);
    			} 
    		}
		}
			
	}

	/**
	 * select profile with max Id
	 */
	private ConfigLocation selectProfile(Context context) {
		// AppBundle_OmClientConfig is read second, so when both locations declare the same id, the
		// bundle location wins.
		readStoreInfo(ConfigLocation.AppProfile, context);
		readStoreInfo(ConfigLocation.AppBundle_OmClientConfig, context);
		if (profiles.isEmpty())
			return null;
		// For example, ids 3 from the profile and 7 from the bundle give maxId 7, which selects
		// the bundle location.
		int maxId = Collections.max(profiles.keySet(), new Comparator<Integer>() {

			@Override
			public int compare(Integer lhs, Integer rhs) {
				if (lhs.intValue() < rhs.intValue()) 
					return -1;
				if (lhs.equals(rhs)) return 0;
				return 1;
			}
		});
		final ConfigLocation selectedConfigLoc = profiles.get(maxId);
		return selectedConfigLoc;
	}
		
		
		private void parseNetworks(File f)
		{
			
			FileInputStream fis = null;
			try 
			{
				fis = new FileInputStream(f);
				NetworksParser np = new NetworksParser(new NetworksParser.NetworksListener()
				{
					
					@Override
					public void updateNetworkInfo(String ssid, String service)
					{
	
						// The first service for an ssid creates its list; later ones append to it.
						if(networkServices.containsKey(ssid))
						{
							networkServices.get(ssid).add(service);
						}
						else
						{
							List<String> serviceArray = new LinkedList<String>();
							serviceArray.add(service);
							networkServices.put(ssid, serviceArray);
						}
					}
					
					@Override
					public void updateFailOver(String ssid, Failover failover)
					{
						if(failovers.containsKey(ssid))
						{
							failovers.get(ssid).add(failover);
							
						}
						else
						{
							List<Failover> failoverArray = new LinkedList<Failover>();
							failoverArray.add(failover);
							failovers.put(ssid, failoverArray );
						}
					}	
				});
				np.readXML(fis);
			}
			catch(FileNotFoundException e)
			{
				Logger2.e("SMC.InflightPolicy",e.getMessage());
			}
			catch(Exception e)
			{
				Logger2.e("SMC.InflightPolicy",e.getMessage()); 
			}
			finally
			{
				closeStream(fis);
			}
		}

		/**
		 * An IOException on close is logged, not rethrown.
		 */
		private void closeStream(FileInputStream fis) {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					Logger2.e("SMC.InflightPolicy","IOException:",e.getMessage());
				}
			}
		}

		/*
		 * read the store info ids from GlobalCMPolicy.xml at the given location and remember the location for each id
		 */
		private void readStoreInfo(final ConfigLocation location, Context context) {
			File globalCMPolicy = ConfigManager.getInstance(context).findConfigFile(new ConfigLocation[]
					{
					location
				}, policyFile);
			
			if(globalCMPolicy!=null)
			{
				FileInputStream fis = null;
				if(globalCMPolicy.exists())
				{
					StoreInfoReader storeInfoReader = null;
					try 
					{
						fis = new FileInputStream(globalCMPolicy);
						storeInfoReader  =  new StoreInfoReader(new StoreInfoReader.StoreInfoListener()
						{ 
							
							@Override
							public void addStoreInfo(String storeInfo, String storeIcon,
									String iconSize, String storeInfoId) {
								// Ids that convert to 0 are not recorded, so they can never select
								// a location.
								int storeid = Conversions.getInteger(storeInfoId);
								if(storeid!=0)
								{
									profiles.put(storeid, location);
								}
							}
							
						 }, policyFile.getFullFilename());
						storeInfoReader.readXML(fis);
					}
					catch(Exception e)
					{
						Logger2.e("SMC.InflightPolicy","Exception:",e.getMessage());
					}
					finally
					{
						closeStream(fis);
					}
				}
			}		
		}
		
		private void parseAuthServices(File f)
		{
			FileInputStream fis = null;
			try
			{
				fis = new FileInputStream(f);
				AuthServicesParser asp = new AuthServicesParser(new AuthServicesParser.AuthServicesListener()
				{
	
					@Override
					public void updateAuthService(String authMethod, AuthService authService)
					{
						// The parser already hands over a copy, so storing the given instance
						// directly is enough.
						authServices.put(authMethod, authService);
					}
				});
				asp.readXML(fis);
			}
			catch(Exception e)
			{
				Logger2.e("SMC.InflightPolicy",e.getMessage());
			}
			finally
			{
				closeStream(fis);
			}

		}
}
