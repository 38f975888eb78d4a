/*
 * Lets the user pick the app language from a list of flags and names. Confirming stores the chosen
 * locale value through AppPreferences, finishes the hosting activity and starts MainActivity
 * again. On tablets the list is a grid with 4 columns in landscape and 3 in portrait, rebuilt on
 * configuration changes; other devices get a single-column list. The nested adapter pairs three
 * arrays by position (flag drawables, display names and locale values) and keeps the tapped index,
 * which the confirm button reads back.
 */
package com.pridevo.unifi.fragments

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pridevo.unifi.AnalyticsTracker
import com.pridevo.unifi.MainActivity
import com.pridevo.unifi.R
import com.pridevo.unifi.ViewIds
import com.pridevo.unifi.preferences.AppPreferences
import com.pridevo.unifi.utils.DeviceUtils

class LanguageFragment : Fragment() {

    /**
     * Created in onViewCreated; the confirm listener reads the selection from it, so it must exist
     * before any click arrives.
     */
    private lateinit var adapter: LanguageAdapter

    /**
     * Only tablets are re-laid out here; the single-column list on other devices needs no change.
     * The selection lives in the adapter, so swapping the layout manager keeps it.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (DeviceUtils.isTablet(requireContext())) {
            // Same column rule as in onViewCreated (landscape tablet gives 4, portrait tablet
            // gives 3); change both together.
            val columns = if (DeviceUtils.isLandscape(requireContext())) {
                4
            } else {
                3
            }

            requireView().findViewById<RecyclerView>(ViewIds.languageListView).layoutManager =
                GridLayoutManager(context, columns)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tablets are allowed to follow the device orientation
        if (DeviceUtils.isTablet(requireContext())) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_language, container, false)

    override fun onViewCreated(root: View, savedInstanceState: Bundle?) {
        // The item count comes from fixed resource arrays and never changes, so a fixed size is
        // declared.
        requireView().findViewById<RecyclerView>(ViewIds.languageListView).setHasFixedSize(true)

        if (DeviceUtils.isTablet(root.context)) {
            val columns = if (DeviceUtils.isLandscape(root.context)) {
                4
            } else {
                3
            }

            requireView().findViewById<RecyclerView>(ViewIds.languageListView).layoutManager =
                GridLayoutManager(root.context, columns)
        } else {
            requireView().findViewById<RecyclerView>(ViewIds.languageListView).layoutManager =
                LinearLayoutManager(root.context)
        }

        adapter =
            LanguageAdapter(
                root.context
            )
        requireView().findViewById<RecyclerView>(ViewIds.languageListView).adapter = adapter

        requireView().findViewById<CardView>(ViewIds.confirmButton)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Null until a row has been tapped, so the confirm button does nothing before
                    // a choice is made.
                    val selectedLocale = adapter.getSelectedLocale()
                    if (selectedLocale != null) {
                        AppPreferences.setLanguage(view.context, selectedLocale)
                        // The activity is finished and MainActivity started anew after the
                        // preference is written, so the new instance starts with the stored
                        // language.
                        activity?.finish()
                        startActivity(Intent(context, MainActivity::class.java))
                        AnalyticsTracker.trackEvent("Choose Language $selectedLocale", "Choose Language")
                    }
                }
            })
    }

    /**
     * Row count is taken from localeValues, so iconIds and names must have at least as many
     * entries in the same order, or binding a row throws an index error.
     */
    class LanguageAdapter(context: Context) :
        RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder>() {

        private val iconIds = intArrayOf(
            R.drawable.ic_flag_bih,
            R.drawable.ic_flag_montenegro,
            R.drawable.ic_flag_croatia,
            R.drawable.ic_flag_macedonia,
            R.drawable.ic_flag_slovenia,
            R.drawable.ic_flag_serbia,
            R.drawable.ic_flag_english
        )
        private val names: Array<String> = context.resources.getStringArray(R.array.languages_list)
        private val localeValues: Array<String> =
            context.resources.getStringArray(R.array.locale_values)

        /**
         * -1 means no selection; getSelectedLocale returns null for it.
         */
        private var selectedPosition = -1

        init {
            // Ids are positions (see getItemId), which stay valid because the list never changes.
            setHasStableIds(true)
        }

        override fun getItemCount(): Int = localeValues.size

        fun getSelectedLocale(): String? {
            if (selectedPosition >= 0 && selectedPosition < localeValues.size) {
                return localeValues[selectedPosition]
            }

            return null
        }

        override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
            holder.imageView.setImageResource(iconIds[position])
            holder.nameView.text = names[position]
            // Only the row whose position equals selectedPosition is marked selected; a rebind
            // clears the mark on all other rows.
            holder.itemView.isSelected = position == selectedPosition
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
            // Tablets inflate the grid-cell layout and other devices the list-row layout, matching
            // the layout manager chosen in onViewCreated.
            val layout: Int = if (DeviceUtils.isTablet(parent.context)) {
                R.layout.item_language
            } else {
                R.layout.item_language_list
            }
            return LanguageViewHolder(
                LayoutInflater.from(
                    parent.context
                ).inflate(
                    layout,
                    parent,
                    false
                )
            )
        }

        override fun getItemId(position: Int) = position.toLong()

        inner class LanguageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener {

            val imageView: ImageView = itemView.findViewById(R.id.languageImageView)
            val nameView: TextView = itemView.findViewById(R.id.languageNameTextView)

            init {
                itemView.setOnClickListener(this)
            }

            override fun onClick(view: View) {
                // adapterPosition is -1 (NO_POSITION) while a layout update is pending, and that
                // value reads as no selection.
                selectedPosition = adapterPosition
                // A full rebind is used so that the previously selected row is unmarked as well as
                // the new one marked.
                notifyDataSetChanged()
            }
        }
    }
}
