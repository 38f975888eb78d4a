/*
 * Binds each AccessPoint to an item_place row and keeps a local set of favourite ids that decides
 * each row's heart icon. Tapping the heart updates that set first, then asks the view model to
 * save or delete the place, so the icon changes without waiting for the database. setItems swaps
 * in the whole list and redraws every row.
 */
package com.pridevo.unifi.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pridevo.unifi.R
import com.pridevo.unifi.domain.AccessPoint
import com.pridevo.unifi.listener.DirectionClickListener
import com.pridevo.unifi.listener.ItemClickListener
import com.pridevo.unifi.places.NearbyPlacesBaseViewModel
import java.util.Locale

/**
 * Rows of nearby places: type icon, title, address, distance and a favourite toggle that saves
 * or removes the place through the view model. The directions icon shows only when the listener
 * is a DirectionClickListener.
 */
class PlaceAdapter(
    favoriteIds: List<String>,
    private val listener: ItemClickListener<AccessPoint>,
    private val viewModel: NearbyPlacesBaseViewModel
) : RecyclerView.Adapter<PlaceAdapter.PlaceViewHolder>() {

    /**
     * A copy of the given ids, not refreshed from the database afterwards, so only taps in this
     * adapter change it.
     */
    private val favorites = favoriteIds.toMutableSet()
    private var items: List<AccessPoint> = emptyList()

    fun setItems(items: List<AccessPoint>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PlaceViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_place, parent, false))

    override fun onBindViewHolder(holder: PlaceViewHolder, position: Int) = holder.bind(items[position])

    inner class PlaceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val typeIcon = view.findViewById<ImageView>(R.id.placeTypeIcon)
        private val titleView = view.findViewById<TextView>(R.id.titleTextView)
        private val addressView = view.findViewById<TextView>(R.id.addressTextView)
        private val distanceValueView = view.findViewById<TextView>(R.id.distanceValueTextView)
        private val distanceUnitView = view.findViewById<TextView>(R.id.distanceUnitTextView)
        private val directionsIcon = view.findViewById<ImageView>(R.id.directionsIcon)
        private val saveButton = view.findViewById<ImageView>(R.id.saveButton)

        fun bind(item: AccessPoint) {
            typeIcon.setImageResource(item.getTypeDrawable())
            titleView.text = item.title
            // Null parts are dropped: an address alone gives just the address, both parts are
            // joined with ", ", and neither gives empty text.
            addressView.text = listOfNotNull(item.address, item.city).joinToString(", ")
            // distance is in metres: below 1 km in whole metres, from 1 km in km with one decimal.
            if (item.distance < 1000) {
                // For example, 850.4 shows as "850 m" and 1234 as "1.2 km". 999.6 shows as "1000
                // m", because the branch tests the raw value. The decimal separator follows the
                // device locale.
                distanceValueView.text = String.format(Locale.getDefault(), "%.0f", item.distance)
                distanceUnitView.text = "m"
            } else {
                distanceValueView.text = String.format(Locale.getDefault(), "%.1f", item.distance / 1000)
                distanceUnitView.text = "km"
            }
            showFavorite(favorites.contains(item.id))
            saveButton.setOnClickListener {
                // remove returns true only when the id was present, so one call both tests and
                // clears the favourite.
                if (favorites.remove(item.id)) {
                    viewModel.deleteFromFavorites(item)
                } else {
                    favorites.add(item.id)
                    viewModel.insertToFavorites(item)
                }
                // Read back from the set, so the icon matches the set after the toggle.
                showFavorite(favorites.contains(item.id))
            }
            // listener is a val, so this check smart-casts it for onDirectionClicked.
            if (listener is DirectionClickListener) {
                directionsIcon.visibility = View.VISIBLE
                directionsIcon.setOnClickListener { listener.onDirectionClicked(item) }
            } else {
                // Hidden explicitly, since a recycled row may still show it from an earlier item.
                directionsIcon.visibility = View.GONE
            }
            // Every bind replaces the click listeners, so a recycled row acts on its new item.
            itemView.setOnClickListener { listener.onItemClicked(item) }
        }

        private fun showFavorite(favorite: Boolean) {
            saveButton.setImageResource(if (favorite) R.drawable.ic_favorite_active else R.drawable.ic_favorite_inactive)
        }
    }
}
