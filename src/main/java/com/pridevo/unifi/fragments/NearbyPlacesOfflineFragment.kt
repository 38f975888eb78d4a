/*
 * Lists access points near the user's location from the view model's data, shows an offline
 * notice, and opens a tapped point in a map app. Setup runs in a fixed order. The first location,
 * from the hosting activity in onViewCreated or from onLocationChanged, is stored on the view
 * model. Favorite ids are then observed once to build the PlaceAdapter, and only after that are
 * places observed. Later locations go straight to the view model, and each places emission updates
 * the progress bar, filter icon, error container and adapter items.
 */
package com.pridevo.unifi.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.pridevo.unifi.MainActivity
import com.pridevo.unifi.R
import com.pridevo.unifi.UnifiRepository
import com.pridevo.unifi.ViewIds
import com.pridevo.unifi.adapter.PlaceAdapter
import com.pridevo.unifi.domain.AccessPoint
import com.pridevo.unifi.listener.ItemClickListener
import com.pridevo.unifi.listener.LocationListener2
import com.pridevo.unifi.places.NearbyPlacesOfflineViewModel
import com.pridevo.unifi.utils.ErrorLayouts
import com.pridevo.unifi.utils.LocationUtils
import com.pridevo.unifi.utils.ResourceStatus
import java.util.Locale

class NearbyPlacesOfflineFragment : BaseViewModelFragment<NearbyPlacesOfflineViewModel>(),
    LocationListener2,
    ItemClickListener<AccessPoint> {

    private fun observeFavoriteIds() {//observe..pentru view efectiv
        // Ids may arrive null at first, so nothing is built until a non-null list comes.
        viewModel.favoriteIds.observe(viewLifecycleOwner, Observer { ids ->
            if (ids != null) {
                viewModel.favoriteIds.removeObservers(viewLifecycleOwner)//scot observerul asta si adaug altul
                // The adapter gets the favorite ids once, when it is built, so later changes to
                // them are not passed in here.
                adapter = PlaceAdapter(ids, this@NearbyPlacesOfflineFragment, viewModel)
                requireView().findViewById<RecyclerView>(ViewIds.placesRecyclerView).adapter = adapter
                // Places are observed only after the adapter exists, because every places emission
                // writes into adapter.
                observePlaces()
            }
        })
    }

    private fun observePlaces() {
        viewModel.places.observe(viewLifecycleOwner, Observer { resource ->
            if (resource != null) {
                val errorLayout =
                    requireView().findViewById<FrameLayout>(ViewIds.errorContainer)
                // Cleared on every emission, so an error from an earlier result does not stay on
                // screen during loading or after success.
                errorLayout.removeAllViews()
                when (resource.status) {
                    ResourceStatus.LOADING -> {
                        requireView().findViewById<View>(ViewIds.progressBar).visibility = View.VISIBLE
                        requireView().findViewById<View>(ViewIds.filterIcon).visibility = View.GONE
                    }
                    ResourceStatus.SUCCESS -> {
                        requireView().findViewById<View>(ViewIds.progressBar).visibility = View.GONE
                        requireView().findViewById<View>(ViewIds.filterIcon).visibility = View.VISIBLE
                        // A SUCCESS resource must carry non-null data; an empty list just empties
                        // the adapter.
                        adapter.setItems(resource.data!!)
                    }
                    ResourceStatus.ERROR -> {
                        requireView().findViewById<View>(ViewIds.progressBar).visibility = View.GONE
                        requireView().findViewById<View>(ViewIds.filterIcon).visibility = View.VISIBLE
                        // An ERROR resource must carry a non-null code; codes other than 1 and 2
                        // add no message, but the list is still cleared.
                        showLocationError(resource.code!!)
                        adapter.setItems(emptyList())
                    }
                }
            }
        })
    }

    private fun showLocationSettingsDialog(){
        val context = context!!
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.nearby_places_location_settings_title)
        builder.setMessage(R.string.nearby_places_location_settings_message)
        // Opens the system location settings screen. When the user comes back, onResume runs again
        // and, if location is now on, shows the progress bar instead of this dialog.
        builder.setPositiveButton(
            R.string.nearby_places_location_settings_enable,{
                _,_ ->
                val intent = Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                startActivity(intent)
            })
        // Declining leaves the list empty and replaces anything in the error container with a
        // fixed no-location message.
        builder.setNegativeButton(
            R.string.nearby_places_location_settings_cancel,{
                _,_ ->
                val errorLayout = requireView().findViewById<FrameLayout>(ViewIds.errorContainer)
                errorLayout.removeAllViews()
                ErrorLayouts.addLocationError(
                    requireView().findViewById(ViewIds.errorContainer),
                    R.string.nearby_places_no_location)
            })
        builder.show()
    }

    override fun onLocationChanged(currentLatLng: LatLng) {
        // No observer on places means setup has not reached observePlaces yet, so this location is
        // only stored and the observer chain is started. After that, each new location is handed
        // to the view model.
        if (!viewModel.places.hasObservers()) {
            viewModel.currentLocation = currentLatLng
            observeFavoriteIds()
        } else {
            viewModel.onLocationChanged(currentLatLng)
        }
    }

    override fun onResume() {
        super.onResume()
        // Applies only while no location has been stored. With location on, the progress bar shows
        // until onLocationChanged fires; with it off, the settings dialog appears on each resume.
        if (viewModel.currentLocation == null) {
            if (LocationUtils.isLocationEnabled(context)) {
                requireView().findViewById<View>(ViewIds.progressBar).visibility = View.VISIBLE
            } else {
               showLocationSettingsDialog()//get location on
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<View>(ViewIds.offlineTextView).visibility = View.VISIBLE
        val activity = this.activity
        if (activity != null) {
            // Reuses a location the hosting MainActivity already has, so the list can load without
            // waiting for a new fix; the cast assumes that host.
            val location = (activity as MainActivity).currentLocation
            if (location != null) {
                onLocationChanged(LatLng(location.latitude, location.longitude))
            }
        }

    }

    // 1: no saved places, 2: no points found near the location
    private fun showLocationError(code: Int) {
        when (code) {
            1 -> ErrorLayouts.addLocationError(
                requireView().findViewById(ViewIds.errorContainer),
                R.string.nearby_places_no_saved_places
            )
            2 -> ErrorLayouts.addLocationError(
                requireView().findViewById(ViewIds.errorContainer),
                R.string.nearby_places_no_points_found
            )
        }
    }

    override fun getViewModel(context: Context): NearbyPlacesOfflineViewModel {
        val repository = UnifiRepository(context)
        // The provider is scoped to this fragment, so the factory builds the view model only when
        // none exists yet for it.
        return ViewModelProvider(
            this,
            NearbyPlacesOfflineViewModel.FACTORY(repository)
        )[NearbyPlacesOfflineViewModel::class.java]
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onItemClicked(item: AccessPoint) {
        // Locale.ENGLISH keeps a decimal point in the numbers, and %f gives six decimals, so lat
        // 44.43 and lng 26.1 become geo:44.430000,26.100000.
        val gmmIntentUri = Uri.parse(
            String.format(
                Locale.ENGLISH,
                "geo:%f,%f",
                item.lat,
                item.lng
            )
        )
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        // If no installed app handles the geo URI, the tap does nothing.
        if (mapIntent.resolveActivity(context!!.packageManager) != null) {
            startActivity(
                Intent.createChooser(
                    mapIntent,
                    getString(R.string.navigation_hot_spots)
                )
            )
        }
    }
}
