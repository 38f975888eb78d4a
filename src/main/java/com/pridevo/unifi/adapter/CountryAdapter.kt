/*
 * Shows continents as section headers with their countries as rows in a sectioned RecyclerView,
 * where each row offers a download or remove button. setContinents replaces the whole data set,
 * while row state comes from two shared sets: progressIds, the ids with an operation under way,
 * and savedCountries, a snapshot of the saved ids from AppPreferences. A button click marks its
 * country as in progress, swaps the button for the progress view and passes the country to the
 * listener. removeProgress later clears that mark and re-reads the saved ids, so the row redraws
 * with its new download or remove label.
 */
package com.pridevo.unifi.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.collection.ArraySet
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter
import com.pridevo.unifi.R
import com.pridevo.unifi.domain.Continent
import com.pridevo.unifi.domain.Country
import com.pridevo.unifi.listener.ItemClickListener
import com.pridevo.unifi.preferences.AppPreferences
import com.pridevo.unifi.utils.FormatUtils
import java.lang.ref.WeakReference

class CountryAdapter(context: Context, listener: ItemClickListener<Country>) : SectionedRecyclerViewAdapter<ViewHolder>() {
    /**
     * Ids marked here show a progress view in place of the button until removeProgress clears
     * them.
     */
    private val progressIds = ArraySet<String>()
    private val listenerRef = WeakReference(listener)
    /**
     * Read once at construction and refreshed only in removeProgress, so saves made elsewhere do
     * not show until then.
     */
    private var savedCountries = AppPreferences.getSavedCountries(context)

    private var continents: List<Continent> = emptyList()

    fun setContinents(continents: List<Continent>) {
        this.continents = continents
        notifyDataSetChanged()
    }

    fun removeProgress(context: Context, id: String) {
        progressIds.remove(id)
        // Re-read here because the finished operation has usually changed the saved set, which
        // decides whether the row reads download or remove.
        savedCountries = AppPreferences.getSavedCountries(context)
        notifyDataSetChanged()
    }

    fun addProgress(id: String) {
        progressIds.add(id)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // The library reports VIEW_TYPE_HEADER for section headers; every other type is treated as
        // a country row.
        return if (viewType == VIEW_TYPE_HEADER) {
            ContinentViewHolder(inflater.inflate(R.layout.item_continent, parent, false))
        } else {
            CountryViewHolder(inflater.inflate(R.layout.item_country, parent, false))
        }
    }

    override fun onBindHeaderViewHolder(holder: ViewHolder, section: Int) {
        (holder as ContinentViewHolder).bind(continents[section])
    }

    /**
     * relativePosition indexes the section's own countries list; the !! throws if that entry is
     * null.
     */
    override fun onBindViewHolder(holder: ViewHolder, section: Int, relativePosition: Int, absolutePosition: Int) {
        (holder as CountryViewHolder).bind(continents[section].countries[relativePosition]!!)
    }

    override fun getSectionCount() = continents.size

    /**
     * The count comes from countrySize, not the list length, so it must not exceed the length of
     * countries or binding indexes past the end.
     */
    override fun getItemCount(section: Int) = continents[section].countrySize

    private inner class CountryViewHolder(itemView: View) : ViewHolder(itemView) {
        private val nameView = itemView.findViewById<TextView>(R.id.nameTextView)
        private val sizeView = itemView.findViewById<TextView>(R.id.sizeTextView)
        private val actionButton = itemView.findViewById<TextView>(R.id.actionButton)
        private val progressView = itemView.findViewById<View>(R.id.progressView)

        internal fun bind(country: Country) {
            nameView.text = country.name
            sizeView.text = FormatUtils.getSize(country.sizeKb)
            // Set on every bind because holders are reused, so the click always refers to the
            // country currently shown.
            actionButton.setOnClickListener {
                // If the listener has been collected, the click does nothing; otherwise the views
                // change directly without a notify, and the id is recorded so a rebind keeps the
                // progress view.
                if (listenerRef.get() != null) {
                    progressIds.add(country.id)
                    actionButton.visibility = View.INVISIBLE
                    progressView.visibility = View.VISIBLE
                    listenerRef.get()?.onItemClicked(country)
                }
            }
            // Progress takes precedence over saved state: a saved country with a removal under way
            // shows the progress view, not the remove button.
            if (progressIds.contains(country.id)) {
                actionButton.visibility = View.INVISIBLE
                progressView.visibility = View.VISIBLE
            } else {
                actionButton.visibility = View.VISIBLE
                progressView.visibility = View.GONE
                // For example, a row whose id is in savedCountries gets the remove label and
                // background, and any other row gets download with the green background.
                if (savedCountries.contains(country.id)) {
                    actionButton.setText(R.string.offline_remove)
                    actionButton.setBackgroundResource(R.drawable.ic_button_remove)
                } else {
                    actionButton.setText(R.string.offline_download)
                    actionButton.setBackgroundResource(R.drawable.ic_button_green)
                }
            }
        }
    }

    private inner class ContinentViewHolder(itemView: View) : ViewHolder(itemView) {
        private val nameView = itemView.findViewById<TextView>(R.id.continentNameTextView)

        internal fun bind(continent: Continent) {
            nameView.text = continent.name
        }
    }
}
