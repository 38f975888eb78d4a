package com.pridevo.unifi.fragments

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.pridevo.unifi.MainActivity
import com.pridevo.unifi.R
import com.pridevo.unifi.UnifiRepository
import com.pridevo.unifi.ViewIds
import com.pridevo.unifi.adapter.PlaceAdapter
import com.pridevo.unifi.domain.AccessPoint
import com.pridevo.unifi.listener.DirectionClickListener
import com.pridevo.unifi.places.NearbyPlacesOnlineViewModel
import com.pridevo.unifi.utils.ErrorLayouts
import com.pridevo.unifi.utils.NetworkUtils
import com.pridevo.unifi.utils.ResourceStatus

/**
 * Displays the nearby access points in a list
 */
class NearbyPlacesFragment : BaseViewModelFragment<NearbyPlacesOnlineViewModel>(),
    DirectionClickListener {

    /**
     * Dismiss the current view and tell
     * the MainActivity to show the map views
     */
    private fun dismissAndShowMap() {
        // The removal is allowed even after the state has been saved, so leaving works at any
        // point, but the removal may be lost if the state is restored.
        fragmentManager?.beginTransaction()?.apply {
            remove(this@NearbyPlacesFragment)
            commitAllowingStateLoss()
        }
        // The host must be MainActivity, otherwise the cast throws.
        activity?.let { (activity as MainActivity).showMapViews() }
    }


    /**
     * Observe the favorites database
     * to get the currently selected points and set them to the
     * [adapter]. This is required to be done once before starting to
     * observe the items [places] in the view model.
     */
    private fun observeFavoriteIds() {
        // Favorite ids must arrive before places, because the adapter is built from them and
        // setItems on an unbuilt lateinit adapter would throw.
        viewModel.favoriteIds.observe(viewLifecycleOwner, Observer {
            it?.let {
                // This stops observing after the first non-null value, so the adapter is built
                // once. Later changes to favorites do not rebuild it.
                viewModel.favoriteIds.removeObservers(viewLifecycleOwner)
                adapter = PlaceAdapter(it, this, viewModel)
                requireView().findViewById<RecyclerView>(ViewIds.placesRecyclerView).adapter = adapter
                observePlaces()
            }
        })
    }


    /**
     * Observe main the view model to get all
     * retrieved data and display the results.
     * This should be done after having
     * set the value in the adapter (through
     * @see[observeFavoriteIds])
     */
    private fun observePlaces() {
        viewModel.places.observe(viewLifecycleOwner, Observer {
            it?.let { resource ->
                when (resource.status) {
                    ResourceStatus.LOADING -> {
                        requireView().findViewById<ProgressBar>(ViewIds.progressBar)
                            .visibility = View.VISIBLE

                        requireView().findViewById<CardView>(ViewIds.filterIcon)
                            .visibility = View.GONE
                    }
                    ResourceStatus.SUCCESS -> {
                        requireView().findViewById<ProgressBar>(ViewIds.progressBar)
                            .visibility = View.GONE

                        requireView().findViewById<CardView>(ViewIds.filterIcon)
                            .visibility = View.VISIBLE

                        requireView().findViewById<FrameLayout>(ViewIds.errorContainer)
                            .removeAllViews()
                        // A SUCCESS resource is expected to carry data. A null here throws.
                        adapter.setItems(resource.data!!)
                    }

                    ResourceStatus.ERROR -> {
                        requireView().findViewById<ProgressBar>(ViewIds.progressBar)
                            .visibility = View.GONE

                        // Code 1 shows the server error, code 2 shows the "no points found"
                        // message, and any other or null code picks a layout by connectivity.
                        if (resource.code != null && resource.code == 1) {
                            ErrorLayouts.addServerErrorLayout(rootView, viewModel)
                        } else if (resource.code != null && resource.code == 2) {
                            ErrorLayouts.addLocationError(requireView().findViewById(ViewIds.errorContainer),
                                R.string.nearby_places_no_points_found)
                        } else {
                            if (!NetworkUtils.isConnectedToInternet(requireContext())) {
                                ErrorLayouts.addNoConnectionLayout(rootView, viewModel)
                            } else {
                                ErrorLayouts.addServerErrorLayout(rootView, viewModel)
                            }
                        }
                        // Clearing the list keeps earlier results from showing beside the error
                        // layout.
                        adapter.setItems(emptyList())
                    }
                }
            }
        })
    }


    /**
     * Get a directions request
     * @param item accessPoint selected
     */
    override fun onDirectionClicked(item: AccessPoint) {
        // The removal transaction is committed asynchronously, so activity is still attached when
        // it is called next.
        dismissAndShowMap()
        activity?.let { (activity as MainActivity).loadDirections(item.lat, item.lng) }
    }


    override fun onItemClicked(item: AccessPoint) {
        dismissAndShowMap()
        activity?.let {
            (activity as MainActivity).onItemClicked(item)
        }
    }


    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        // The call to super assigns viewModel, which observeFavoriteIds needs.
        super.onViewCreated(rootView, savedInstanceState)

        requireView().findViewById<ImageView>(ViewIds.backButton).apply {
            visibility = View.VISIBLE
            setOnClickListener {
                dismissAndShowMap()
            }
        }

        observeFavoriteIds()
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * Init a new repository object
     * and generate the view model
     * @param context android context
     * @return the initialised view model object
     */
    override fun getViewModel(context: Context): NearbyPlacesOnlineViewModel {
        val repository = UnifiRepository(context)
        val viewModel = ViewModelProvider(
            this, NearbyPlacesOnlineViewModel.FACTORY(repository)
        ).get(NearbyPlacesOnlineViewModel::class.java)
        // set the location point
        viewModel.currentLocation = arguments!!.getParcelable<Location>("location")!!
        return viewModel
    }

    companion object {
        /**
         * Generate a new object of the fragment with a custom
         * argument located at a [bundle]
         * @param currentLocation current user location
         * @see NearbyPlacesFragment
         */
        fun newInstance(currentLocation: Location): NearbyPlacesFragment {
            val bundle = Bundle()
            // This key must match the one read in getViewModel.
            bundle.putParcelable("location", currentLocation)

            val fragment = NearbyPlacesFragment()
            fragment.arguments = bundle

            return fragment
        }
    }
}
