/*
 * Stores app settings in the default SharedPreferences under fixed keys: the travel username, the
 * language, the time of the last country prompt, the initial download flag, the saved country ids
 * and the intro flag. Travel activation is not stored on its own but derived from whether a
 * username is present. Saved countries are read as stored through getSavedCountries, while add and
 * remove copy the set, change the copy and write the whole set back. The launcher flag is held
 * only in memory.
 */
package com.pridevo.unifi.preferences

import android.annotation.SuppressLint
import android.content.Context
import androidx.preference.PreferenceManager
import java.util.Date
import java.util.concurrent.TimeUnit

object AppPreferences {
    /**
     * commit writes synchronously, so the username is on disk before this returns; the annotation
     * silences lint's advice to use apply.
     */
    @SuppressLint("ApplySharedPref")
    fun setTravelUsername(context: Context, username: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("travel_username", username).commit()
    }

    @JvmStatic
    fun isTravelActivated(context: Context): Boolean {
        val username = getTravelUsername(context)
        // A null or empty stored username reads as not activated.
        return !username.isNullOrEmpty()
    }

    @JvmStatic
    fun getTravelUsername(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("travel_username", null)
    }

    fun setLanguage(context: Context, language: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("language", language).apply()
    }

    @JvmStatic
    fun getLanguage(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("language", null)
    }

    /**
     * A missing time (-1) always prompts; otherwise, for example, a prompt saved six days ago
     * gives false and one saved seven days ago gives true, since the test is >=.
     */
    fun shouldShowCountryPrompt(context: Context) =
            PreferenceManager.getDefaultSharedPreferences(context).getLong("country_prompt_time", -1L)
                    .let { it == -1L || (Date().time - it >= TimeUnit.DAYS.toMillis(7)) }

    fun saveCountryDownloadPromptTime(context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("country_prompt_time", Date().time).apply()
    }

    @JvmStatic
    fun setInitialCountryDownloaded(context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("country_download", true).apply()
    }

    fun isInitialCountryDownloaded(context: Context) =
            PreferenceManager.getDefaultSharedPreferences(context).getBoolean("country_download", false)

    /**
     * Returns the set held by SharedPreferences, which should not be modified, so add and remove
     * go through loadSavedCountries instead.
     */
    fun getSavedCountries(context: Context): Set<String> =
            PreferenceManager.getDefaultSharedPreferences(context).getStringSet("saved_countries", HashSet<String>())
                    ?: HashSet()

    @JvmStatic
    fun addSavedCountry(context: Context, countryId: String) {
        // Adding an id that is already present leaves the set as it was, but the set is still
        // written back.
        val savedCountries = loadSavedCountries(context)
        savedCountries.add(countryId)
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putStringSet("saved_countries", savedCountries).apply()
    }

    @JvmStatic
    fun removeSavedCountry(context: Context, countryId: String) {
        // Removing an id that is not present changes nothing apart from the write.
        val savedCountries = loadSavedCountries(context)
        savedCountries.remove(countryId)
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putStringSet("saved_countries", savedCountries).apply()
    }

    fun isCountrySaved(context: Context, countryId: String) = getSavedCountries(context).contains(countryId)

    fun setIntroShown(context: Context, shown: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("intro_shown", shown).apply()
    }

    fun isIntroShown(context: Context) = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("intro_shown", false)

    /**
     * Never persisted, so it reads false again after the process restarts.
     */
    val isLauncherShown
        get() = launcherShown

    fun setLauncherShown(shown: Boolean) {
        launcherShown = shown
    }

    private var launcherShown = false

    // Mutable copy of the saved country ids, safe to modify before writing back
    private fun loadSavedCountries(context: Context) =
            PreferenceManager.getDefaultSharedPreferences(context).getStringSet("saved_countries", null)
                    ?.let { HashSet(it) } ?: HashSet()
}
