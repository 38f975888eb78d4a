/*
 * Refreshes offline data for saved countries: one IO coroutine clears all stored access points,
 * then starts the download service once per saved country id read from preferences.
 */
package com.pridevo.unifi.places

import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pridevo.unifi.UnifiRepository
import com.pridevo.unifi.R
import com.pridevo.unifi.preferences.AppPreferences
import com.pridevo.unifi.service.CountryDownloadService
import com.pridevo.unifi.utils.singleArgViewModelFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CountryViewModel(private val apRepo: UnifiRepository) :
    ViewModel() {

    companion object {
        /**
         * Built by passing this class's constructor, so each instance receives the repository
         * given to the factory.
         */
        val FACTORY = singleArgViewModelFactory(::CountryViewModel)
    }

    /**
     * Downloads updated dataset for all downloaded countries
     */
    fun updateAllCountries(context: Context) {
        // Deletion runs asynchronously; the downloads start after it, so it cannot delete their rows.
        viewModelScope.launch(Dispatchers.IO) {
            apRepo.deleteAllAccessPoints()

            // An empty saved list leaves the store cleared with no download started.
            AppPreferences.getSavedCountries(context).forEach {
                startCountryDownload(context, it)
            }
        }
    }

    private fun startCountryDownload(context: Context, id: String) {
        // Start the download service for this country
        val intent = Intent(context, CountryDownloadService::class.java)
        intent.putExtra("country_id", id)
        // Every request carries the same saved-countries notification string instead of a
        // per-country name.
        intent.putExtra("country_name",
            context.getString(R.string.offline_download_notification_for_saved))
        intent.putExtra("downloaded", false)

        context.startService(intent)
    }
}
