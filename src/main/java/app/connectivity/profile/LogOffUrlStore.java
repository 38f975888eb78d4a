/*
 * Keeps one log-off URL per key in the app's default SharedPreferences, stored under the key with
 * ".logoff" appended; load must run before any other method, because the preferences field stays
 * null until then.
 */
package app.connectivity.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class LogOffUrlStore 
{
	/**
	 * Static, so a load on any instance serves every instance.
	 */
	private static SharedPreferences preferences;

	public void add(String key, String url)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key + ".logoff", url);
		// commit writes to storage synchronously before add returns.
		editor.commit();
	}
	
	public String getLogOffUrl(String key)
	{
		// An unknown key gives an empty string, not null.
		return preferences.getString(key + ".logoff","");
	}

	public void load(Context activity)
	{
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
	}
	
	@Override
	public String toString() {
		return preferences.getAll().toString();
	}
}
