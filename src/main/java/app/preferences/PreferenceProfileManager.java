/*
 * Keeps the app's preference profiles in memory, keyed by ID, and tracks which one is active. The
 * constructor reads the stored active ID and then parses a PreferenceProfiles XML file found by
 * ConfigManager, giving this object to the reader as its listener. setDefaultPreferenceProfile
 * chooses and persists the active ID, and getActive looks that ID up in the table.
 */
package app.preferences;

import android.content.Context;

import app.connectivity.profile.AppSettings;
import app.connectivity.profile.ConfigFileId;
import app.connectivity.profile.ConfigManager;
import app.connectivity.profile.PreferenceProfile;
import app.connectivity.profile.ProfileXmlReader;
import app.connectivity.bus.EventBus;
import app.network.Profile;
import app.network.ProfileManager;
import app.util.Logger2;
import app.util.StringUtils;

import com.sollevel.events.OMPreferenceProfileChangeEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class PreferenceProfileManager implements ProfileManager, ProfileXmlReader.ProfileXmlListener
{

	public PreferenceProfileManager(Context context)
	{
		mContext = context;
		mConfigManager = ConfigManager.getInstance(mContext);
		profiles = new Hashtable<String, PreferenceProfile>();
		mAppSettings = AppSettings.getInstance(mContext);
		// Read before loading, so the stored choice is already set when profiles arrive; it may
		// name a profile the XML does not contain.
		activeProfileId = mAppSettings.getActivePreferenceProfileIdID();
		// The reader takes this object as its listener, so it must exist before loadProfiles runs.
		reader = new ProfileXmlReader(this);
		loadProfiles(new ConfigManager.ConfigLocation[] {
				ConfigManager.ConfigLocation.AppProfile_Custom, ConfigManager.ConfigLocation.AppProfile },
				"PreferenceProfiles");
	}

	/**
	 * looks for a config file in each location in the array and reads the
	 * profiles from it
	 * 
	 * @param locations
	 *            arrays of ordered locations to search
	 * @param fileName
	 *            the file to search for
	 */
	private void loadProfiles(ConfigManager.ConfigLocation[] locations, String fileName)
	{
		File file;
		// Locations are tried in array order, so the custom location is searched before the
		// default one.
		file = mConfigManager.findConfigFile(locations, new ConfigFileId(fileName, "XML"));
		if (file != null && file.exists())
		{
			FileInputStream fileinput = null;
			try
			{
				fileinput = new FileInputStream(file);
				reader.readXML(fileinput);
			}
			catch (Exception e)
			{
				Logger2.e(TAG, "Exception:", e.getMessage());
			}
			finally
			{
				try
				{
					if (fileinput != null)
						fileinput.close();
				}
				catch (IOException e)
				{
					Logger2.e(TAG, "IOException:", e.getMessage());
				}
			}
		}
	}

	@Override
	public void addPreferenceProfile(PreferenceProfile profile)
	{
		// A later profile with the same ID replaces the earlier one.
		profiles.put(profile.getID(), profile);
	}

	@Override
	public Profile getActive()
	{
		// Null when nothing is loaded, when no active ID is set, or when the ID matches no loaded
		// profile.
		if (!profiles.isEmpty()
				&& !StringUtils.isNullOrEmpty(activeProfileId))
		{
			return profiles.get(activeProfileId);
		}
		return null;
	}

	@Override
	public boolean setDefaultPreferenceProfile(String id)
	{
		// An already valid stored active ID wins: the argument is ignored, the change is still
		// broadcast and true is returned.
		if (activeProfileId != null && profiles.get(activeProfileId) != null)
		{
			Logger2.w(TAG, "Default active profile already exist");
			broadcastProfileChange();
			return true;
		}
		else if (profiles.get(id) != null)
		{
			// Otherwise the given ID is adopted only if it names a loaded profile, and it is
			// persisted so the next construction reads it back.
			activeProfileId = id;
			mAppSettings.setActivePreferenceProfileIdID(id);
			broadcastProfileChange();
			return true;
		}
		Logger2.e(TAG, "Default preference profile doesn't match with any exist profile");

		return false;
	}

	@Override
	public void setAllowModifyFlag(boolean value)
	{
	}

	private void broadcastProfileChange()
	{
		// Broadcasts only when the activated state is 2 or 3; any other state sends nothing.
		int connectionState = AppSettings.getInstance(mContext).getAppActivatedState();
		if ((connectionState == 2)
				|| (connectionState == 3))
		{
			OMPreferenceProfileChangeEvent preferenceProfileChangeEvent = null;
			preferenceProfileChangeEvent = new OMPreferenceProfileChangeEvent();
			EventBus.getInstance().broadcast(preferenceProfileChangeEvent);
		}
	}

	private static final String TAG = "SMCPreferenceProfileManager";

	private Hashtable<String, PreferenceProfile> profiles;
	private Context mContext;
	private AppSettings mAppSettings;
	private ConfigManager mConfigManager;
	private ProfileXmlReader reader;
	private String activeProfileId;
}
