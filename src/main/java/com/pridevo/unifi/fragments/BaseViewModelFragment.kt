package com.pridevo.unifi.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.pridevo.unifi.FiltersActivity
import com.pridevo.unifi.R
import com.pridevo.unifi.ViewIds
import com.pridevo.unifi.adapter.PlaceAdapter
import com.pridevo.unifi.places.NearbyPlacesBaseViewModel

/**
 * Subclasses supply the view model through getViewModel, which runs only at the end of
 * onViewCreated. Until then viewModel is unset, so overrides must call super.onViewCreated before
 * they touch it.
 */
abstract class BaseViewModelFragment<T : NearbyPlacesBaseViewModel> : Fragment() {
    protected lateinit var rootView: ViewGroup
    protected lateinit var adapter: PlaceAdapter
    protected lateinit var viewModel: T

    private val filterRequestCode = 641

    /**
     * Notify the view model of the filter changes
     * @param requestCode request code identifier
     * @param resultCode result code
     * @param data intent data
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled filter screen, a result from another request or a result without data leaves
        // the view model's filter unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == filterRequestCode && data != null) {
            viewModel.updateFilter(data)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_nearby_places, container, false)
            as ViewGroup

        return rootView
    }


    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        requireView().findViewById<RecyclerView>(ViewIds.placesRecyclerView).setHasFixedSize(true)

        // The listener reads viewModel only when clicked, so it can be registered before viewModel
        // is assigned below.
        requireView().findViewById<CardView>(ViewIds.filterIcon).setOnClickListener {
            // start the filter page for a response
            val intent = Intent(context, FiltersActivity::class.java)
            intent.putExtra("category", viewModel.filterCategory)
            intent.putExtra("type", viewModel.filterType)
            intent.putExtra("fav_only", viewModel.favoritesOnly)

            startActivityForResult(intent, filterRequestCode)
        }

        viewModel = getViewModel(rootView.context)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * Generate the appropriate view model depending on
     * the implementation of this base class
     * @param context android context
     * @return a corresponding view model
     */
    protected abstract fun getViewModel(context: Context): T
}
