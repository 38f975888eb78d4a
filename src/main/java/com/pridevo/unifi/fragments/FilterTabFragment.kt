/*
 * Draws one filter tab, a title with an optional icon, from the arguments stored by newInstance,
 * and lets its parent dim or highlight it and measure its content. An iconRes of -1 means no icon:
 * the icon is hidden and left out of the width.
 */
package com.pridevo.unifi.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment
import com.pridevo.unifi.R
import kotlinx.android.synthetic.main.item_filter_tab.*

class FilterTabFragment : Fragment() {
    private var title: String? = null
    private var iconRes = 0

    // Uses measured widths, so it is valid only after layout; for example, a title of 80 px, an
    // icon of 24 px and spacing_small of 16 px give 120.
    fun getContentWidth(): Int {
        return tabTitleTextView.measuredWidth + if (iconRes != -1)
            tabIcon.measuredWidth + resources.getDimension(R.dimen.spacing_small)
                .toInt() else 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are required, so a fragment not built by newInstance throws here; a missing
        // iconRes reads as 0, not -1.
        title = arguments!!.getString("title")
        iconRes = arguments!!.getInt("iconRes")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.item_filter_tab, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        tabTitleTextView.text = title
        if (iconRes != -1) {
            tabIcon.visibility = View.VISIBLE
            tabIcon.setImageResource(iconRes)
            // Starts at the unselected alpha, 150 of 255, to match setSelected(false).
            tabIcon.drawable.alpha = 150
        } else {
            tabIcon.visibility = View.GONE
        }
    }

    // Selected tabs get full white text and an opaque icon, while unselected tabs use alpha 150
    // for both; the null checks cover a tab without an icon image.
    fun setSelected(isSelected: Boolean) {
        if (isSelected) {
            tabTitleTextView.setTextColor(Color.WHITE)
            if (tabIcon.drawable != null) {
                tabIcon.drawable.alpha = 255
            }
        } else {
            tabTitleTextView.setTextColor(
                ColorUtils.setAlphaComponent(
                    Color.WHITE,
                    150
                )
            )
            if (tabIcon.drawable != null) {
                tabIcon.drawable.alpha = 150
            }
        }
    }

    companion object {
        fun newInstance(title: String, iconRes: Int): FilterTabFragment {
            val fragment = FilterTabFragment()
            val args = Bundle()
            args.putString("title", title)
            args.putInt("iconRes", iconRes)
            fragment.arguments = args
            return fragment
        }
    }
}
