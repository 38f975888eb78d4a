/*
 * Builds a row of category tabs and three toggle buttons (unifi, travel, favorites), and after
 * each change passes the chosen category, type and favorites flag to MainActivity.setFilter. The
 * three fields hold the filter, and retainInstance keeps them through configuration changes. On
 * each view rebuild, onViewCreated creates the tabs and clicks the retained category tab, then
 * restoreSelections binds the buttons and redraws their state from the fields. Favorites and the
 * two type buttons exclude each other: selecting favorites clears the type, and touching a type
 * button clears favorites.
 */
package com.pridevo.unifi.fragments

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment
import com.pridevo.unifi.MainActivity
import com.pridevo.unifi.R
import com.pridevo.unifi.ViewIds
import com.pridevo.unifi.domain.AccessPoint
import com.pridevo.unifi.preferences.AppConfig
import com.pridevo.unifi.utils.ListUtils

class FilterFragment : Fragment() {

    /**
     * Filter state sent by applyFilter; a null selectedType means no single type is chosen.
     */
    private var selectedCategory: String? = null
    private var selectedType: String? = null
    private var favoritesSelected: Boolean = false

    init {
        // Keeps this instance, and so the three fields, across configuration changes; the view is
        // still rebuilt each time.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_filter, container, false)
    }

    override fun onViewCreated(root: View, savedInstanceState: Bundle?) {
        // construct category tabs
        val categories = resources.getStringArray(R.array.filters_tabs)
        // Entry 0 is a placeholder because the first tab shows no icon; these indexes must line up
        // with the filters_tabs entries.
        val icons = intArrayOf(-1, R.drawable.ic_category_hotel, R.drawable.ic_category_airport, R.drawable.ic_category_restaurant, R.drawable.ic_category_other)

        for (categoryIndex in categories.indices) {

            // Inflated with the container for layout params but attached only later by addView.
            val item = layoutInflater.inflate(R.layout.item_filter_category, requireView().findViewById(ViewIds.categoryContainer), false)
            val title = item.findViewById<TextView>(R.id.categoryTitleTextView)
            val image = item.findViewById<ImageView>(R.id.categoryIcon)
            title.text = categories[categoryIndex]
            if (categoryIndex > 0) {
                image.setImageResource(icons[categoryIndex])
            } else {
                image.visibility = View.GONE
            }

            item.setOnClickListener { view ->
                selectedCategory = AppConfig.ACCESS_POINT_CATEGORIES[categoryIndex]
                applyFilter()


                // update all tabs
                for (selectedIndex in 0 until (view.parent as LinearLayout).childCount) {
                    styleCategoryItem((view.parent as LinearLayout).getChildAt(selectedIndex), selectedIndex == categoryIndex)
                }
            }

            requireView().findViewById<LinearLayout>(ViewIds.categoryContainer).addView(item)
        }

        // select default tab
        val selectedIndex = ListUtils.indexOf(AppConfig.ACCESS_POINT_CATEGORIES, selectedCategory)
        // Clicking the retained category's tab both styles the tabs and sends the filter,
        // restoring it after a view rebuild.
        requireView().findViewById<LinearLayout>(ViewIds.categoryContainer).getChildAt(selectedIndex).performClick()

        // type filter
        restoreSelections()
    }

    private fun styleCategoryItem(item: View, isSelected: Boolean) {
        val title = item.findViewById<TextView>(R.id.categoryTitleTextView)
        val image = item.findViewById<ImageView>(R.id.categoryIcon)
        val underlineView = item.findViewById<View>(R.id.underlineView)
        if (isSelected) {
            underlineView.visibility = View.VISIBLE
            title.setTextColor(Color.WHITE)
            if (image.drawable != null) {
                image.drawable!!.alpha = 255
            }
        } else {
            underlineView.visibility = View.GONE
            // Unselected tabs use alpha 130 of 255, about half opacity, for both text and icon.
            title.setTextColor(ColorUtils.setAlphaComponent(Color.WHITE, 130))
            if (image.drawable != null) {
                image.drawable!!.alpha = 130
            }
        }
    }

    private fun restoreSelections() {
        // type filters
        bindFilterButton(requireView().findViewById(ViewIds.unifiButton), requireView().findViewById(ViewIds.unifiButtonCheck))
        bindFilterButton(requireView().findViewById(ViewIds.travelButton), requireView().findViewById(ViewIds.travelButtonCheck))
        bindFilterButton(requireView().findViewById(ViewIds.favoritesButton), requireView().findViewById(ViewIds.favoritesButtonCheck))

        // restore favorites button
        if (favoritesSelected) {
            setButtonSelected(requireView().findViewById(ViewIds.favoritesButton), requireView().findViewById(ViewIds.favoritesButtonCheck), true)
        }

        // restore unifi and i-pass buttons
        if (!favoritesSelected && (selectedType == null || AccessPoint.TYPE_UNIFI == selectedType)) {
            setButtonSelected(requireView().findViewById(ViewIds.unifiButton), requireView().findViewById(ViewIds.unifiButtonCheck), true)
        }
        if (!favoritesSelected && (selectedType == null || AccessPoint.TYPE_I_PASS == selectedType)) {
            setButtonSelected(requireView().findViewById(ViewIds.travelButton), requireView().findViewById(ViewIds.travelButtonCheck), true)
        }
    }

    private fun bindFilterButton(button: CardView, overlayView: View) {
        // Keeps the card's own ColorStateList so setButtonSelected can restore it on deselect.
        button.tag = button.cardBackgroundColor
        button.setOnClickListener { view ->
            // toggle button state
            val isSelected = !button.isSelected
            setButtonSelected(button, overlayView, isSelected)

            if (view === requireView().findViewById<View>(ViewIds.favoritesButton)) {
                favoritesSelected = isSelected
                // Turning favorites off leaves all three buttons off, with no type filter.
                selectedType = null
                // if favorites selected, de-select other filters
                if (isSelected) {
                    setButtonSelected(requireView().findViewById<View>(ViewIds.travelButton) as CardView, requireView().findViewById<View>(ViewIds.travelButtonCheck), false)
                    setButtonSelected(requireView().findViewById<View>(ViewIds.unifiButton) as CardView, requireView().findViewById<View>(ViewIds.unifiButtonCheck), false)
                }
            } else {
                favoritesSelected = false
                // if both selected or none selected
                if (requireView().findViewById<CardView>(ViewIds.unifiButton).isSelected == requireView().findViewById<CardView>(ViewIds.travelButton).isSelected) {
                    selectedType = null
                } else {
                    selectedType = if (requireView().findViewById<CardView>(ViewIds.unifiButton).isSelected) AccessPoint.TYPE_UNIFI else AccessPoint.TYPE_I_PASS
                }

                // a type filter was changed, de-select favorites
                setButtonSelected(requireView().findViewById<View>(ViewIds.favoritesButton) as CardView, requireView().findViewById<View>(ViewIds.favoritesButtonCheck), false)
            }
            applyFilter()
        }
    }

    private fun setButtonSelected(button: CardView, overlayView: View, isSelected: Boolean) {
        button.isSelected = isSelected
        if (isSelected) {
            // context!! throws if the fragment is detached.
            button.setCardBackgroundColor(ContextCompat.getColor(context!!, R.color.color_green))
        } else {
            button.setCardBackgroundColor(button.tag as ColorStateList)
        }
        // INVISIBLE rather than GONE keeps the overlay's space in the layout.
        overlayView.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
    }

    private fun applyFilter() {
        // Nothing is sent while detached; the host activity must be a MainActivity or the cast
        // throws.
        if (activity != null) {
            (activity as MainActivity).setFilter(selectedCategory, selectedType, favoritesSelected)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object
}
