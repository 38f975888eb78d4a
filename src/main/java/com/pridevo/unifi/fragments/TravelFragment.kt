/*
 * Shows a travel screen made of a pager of child pages with a tab header, both driven by one
 * titles array. setupTabs loads the titles before anything reads them and installs the pager
 * adapter. It then attaches the header either as a MagicIndicator with a custom navigator on
 * tablets, or as a TabLayout on other devices. The single travelTabLayout view is cast to one type
 * or the other depending on the device, so each layout must supply the matching class.
 */
package com.pridevo.unifi.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.pridevo.unifi.R
import com.pridevo.unifi.ViewIds
import com.pridevo.unifi.utils.DeviceUtils
import com.pridevo.unifi.utils.FontUtils
import com.pridevo.unifi.widget.magicindicator.IndicatorPagerBinder
import com.pridevo.unifi.widget.magicindicator.MagicIndicator
import com.pridevo.unifi.widget.magicindicator.MagicIndicatorHelper
import com.pridevo.unifi.widget.magicindicator.buildins.DensityUtil
import com.pridevo.unifi.widget.magicindicator.buildins.commonnavigator.CommonNavigator
import com.pridevo.unifi.widget.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import com.pridevo.unifi.widget.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import com.pridevo.unifi.widget.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import com.pridevo.unifi.widget.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import com.pridevo.unifi.widget.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView

class TravelFragment : Fragment() {

    /**
     * titles for the tabs
     */
    private lateinit var titles: Array<String>

    private fun setupTabs() {
        // Read first because the adapter installed next takes its page count from titles.
        titles = resources.getStringArray(R.array.hotspot_tab_titles)
        requireView().findViewById<View>(ViewIds.travelTabLayout).visibility = View.VISIBLE
        /* populate the pager with the fragments */
        requireView().findViewById<ViewPager>(ViewIds.fragmentPager).adapter = TravelPagerAdapter(childFragmentManager)

        /* tablets use the magic indicator, other devices the tab layout */
        if (DeviceUtils.isTablet(requireView().findViewById<View>(ViewIds.travelTabLayout).context)
        ) {
            // On tablets the view is passed as a MagicIndicator, so the tablet layout must provide
            // that class under this id.
            bindIndicator(requireView().findViewById(ViewIds.travelTabLayout), requireView().findViewById(
                    ViewIds.fragmentPager))
        } else {
            // On other devices the same id must be a TabLayout; setupWithViewPager takes the tab
            // labels from the adapter's getPageTitle.
            val tabLayout = requireView().findViewById<View>(ViewIds.travelTabLayout) as TabLayout
            tabLayout.setupWithViewPager(requireView().findViewById(ViewIds.fragmentPager))
            FontUtils.changeFontInViewGroup(tabLayout, 1)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_uni_travel, container, false)
    }

    override fun onViewCreated(root: View, savedInstanceState: Bundle?) {
        // All tab and pager setup happens here, once the view exists, since setupTabs finds every
        // view through requireView.
        setupTabs()
    }

    private fun bindIndicator(magicIndicator: MagicIndicator, viewPager: ViewPager) {
        // The helper is shared by the title click handlers and is attached to the indicator below,
        // so title clicks reach the indicator through it.
        val magicIndicatorHelper = MagicIndicatorHelper()
        val commonNavigator = CommonNavigator(context)
        commonNavigator.adapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int {
                return titles.size
            }

            override fun getIndicator(context: Context): IPagerIndicator? {
                val indicator = LinePagerIndicator(context)
                val navHeight = DensityUtil.dip2px(context, 46.0).toFloat()
                val indicatorHeight = DensityUtil.dip2px(context, 1.0).toFloat()
                // The line height is the 46 dp bar minus 1 dp twice. If dip2px gives 92 and 2 px,
                // the line is 88 px tall with a 44 px corner radius and a 2 px y offset.
                val indicatorWidth = navHeight - 2 * indicatorHeight
                indicator.lineHeight = indicatorWidth

                indicator.roundRadius = indicatorWidth / 2
                indicator.yOffset = indicatorHeight
                indicator.setColors(Color.parseColor("#21c9b2"))
                return indicator
            }

            @SuppressLint("DefaultLocale")
            override fun getTitleView(context: Context, index: Int): IPagerTitleView? {
                val padding: Int = resources.getDimensionPixelOffset(R.dimen.padding_large)
                val title: SimplePagerTitleView = SimplePagerTitleView(context)
                // Titles are upper-cased with the device's default locale.
                title.text = titles[index].uppercase(java.util.Locale.getDefault())
                title.typeface = FontUtils.getFontTypeface(context, 0)
                title.setPadding(padding, 0, padding, 0)
                title.setTextColor(Color.WHITE)
                title.clipColor = Color.WHITE
                // A tap tells the helper first, then moves the pager to the same index.
                title.setOnClickListener { v ->
                    magicIndicatorHelper.handlePageSelected(index)
                    viewPager.setCurrentItem(index)
                }
                return title
            }
        }
        magicIndicator.navigator = commonNavigator
        magicIndicatorHelper.attachMagicIndicator(magicIndicator)
        // Binds the indicator to the pager so it follows page changes.
        IndicatorPagerBinder.bind(magicIndicator, viewPager)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Takes its page count and page titles from the same array as the tabs.
     */
    private inner class TravelPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getCount(): Int {
            return titles.size
        }

        override fun getItem(position: Int): Fragment {
            // Position 1 is the speed test and every other position is a hotspot list; with three
            // titles, positions 0 and 2 both get a HotspotListFragment.
            if (position == 1) {
                return SpeedTestFragment()
            }
            return HotspotListFragment()
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }

    }
}
