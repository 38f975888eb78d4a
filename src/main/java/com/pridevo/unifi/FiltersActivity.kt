/*
 * Lets the user pick a category and a hotspot-type filter, then returns the choice to the calling
 * activity. The starting values come from intent extras and are kept in three fields. A category
 * pager and three toggle cards change these fields. On apply they go back with RESULT_OK. The
 * close button finishes without setting a result, so the caller gets the default cancelled result.
 * The extras must be read before the pager and the buttons are set up, because both read the
 * fields.
 */
package com.pridevo.unifi

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.pridevo.unifi.adapter.HotspotPagerAdapter
import com.pridevo.unifi.preferences.AppConfig
import com.pridevo.unifi.utils.DeviceUtils
import com.pridevo.unifi.utils.ListUtils
import com.pridevo.unifi.utils.LocaleUtils
import com.pridevo.unifi.widget.font.FontButton

class FiltersActivity : AppCompatActivity() {
    /**
     * A value from AppConfig.ACCESS_POINT_CATEGORIES, updated whenever the pager changes page.
     */
    private var selectedCategory: String? = null
    /**
     * Null means no single type is chosen. "UNIFI" or "I_PASS" means only that card is selected.
     */
    private var selectedType: String? = null
    /**
     * When true, both type cards are cleared and selectedType is null.
     */
    private var favoritesOnly: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        if (DeviceUtils.isTablet(this)) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED //Enable rotation

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val decorView = window.decorView
            val visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            decorView.systemUiVisibility = visibility
        }

        super.onCreate(savedInstanceState)
        // Runs before setContentView, so the layout inflates after the locale update.
        LocaleUtils.updateLocale(this)
        setContentView(R.layout.activity_filters)

        selectedCategory = intent.getStringExtra(RIPPLE_CATEGORY_KEY)
        selectedType = intent.getStringExtra(RIPPLE_TYPE_KEY)
        favoritesOnly = intent.getBooleanExtra(RIPPLE_FAV_ONLY_KEY, false)

        setupCategoryPager()
        updateButtonStates()

        // Apply button clicks
        setupApplyButton()

        // Close button clicks
        findViewById<ImageView>(ViewIds.closeButton).setOnClickListener {
            supportFinishAfterTransition()
        }

        // Analytics tracking
        AnalyticsTracker.track("Filters")
    }

    private fun setupCategoryPager() {
        val categoryTitles = resources.getStringArray(R.array.filters_tabs)
        // Runs parallel to the filters_tabs titles; the first entry is -1 rather than a drawable
        // id.
        val categoryIconIds = intArrayOf(
                -1,
                R.drawable.ic_category_hotel,
                R.drawable.ic_category_airport,
                R.drawable.ic_category_restaurant,
                R.drawable.ic_category_other
        )
        
        val pager = findViewById<ViewPager>(ViewIds.categoryPager)
        // Keeps every page created at once; for example, 5 tabs give a limit of 4.
        pager.offscreenPageLimit = categoryTitles.size - 1
        val isTablet = DeviceUtils.isTablet(this)
        val adapter = HotspotPagerAdapter(supportFragmentManager, categoryTitles, categoryIconIds, isTablet)
        pager.adapter = adapter
        addPageListener(adapter)
        selectCategory(adapter)
    }

    private fun addPageListener(adapter: HotspotPagerAdapter) {
        val pager = findViewById<ViewPager>(ViewIds.categoryPager)
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                // The page position indexes the category list directly, so that list must follow
                // the tab order.
                selectedCategory = AppConfig.ACCESS_POINT_CATEGORIES[position]
                // Marks only the chosen page selected and widens the divider to its content.
                // Fragments that getFragment returns as null are skipped.
                for (index in 0 until adapter.count) {
                    val fragment = adapter.getFragment(index)
                    if (fragment != null) {
                        if (position == index) {
                            fragment.setSelected(true)
                            animateDivider(fragment.getContentWidth())
                        } else {
                            fragment.setSelected(false)
                        }
                    }
                }
            }
        })
    }

    private fun updateButtonStates() {
        // Sets the initial card states from the extras. With no type and no favorites, both type
        // cards start selected. "UNIFI" selects only the unifi card. Favorites selects only the
        // favorites card.
        if (!favoritesOnly && (selectedType == null || "UNIFI" == selectedType)) {
            // Initial state is SELECTED
            val unifiButton = findViewById<CardView>(ViewIds.unifiButton)
            val unifiButtonCheck = findViewById<ImageView>(ViewIds.unifiButtonCheck)
            setButtonSelected(unifiButton, unifiButtonCheck, true)
        }

        if (!favoritesOnly && (selectedType == null || "I_PASS" == selectedType)) {
            // Initial state is SELECTED
            val travelButton = findViewById<CardView>(ViewIds.travelButton)
            val travelButtonCheck = findViewById<ImageView>(ViewIds.travelButtonCheck)
            setButtonSelected(travelButton, travelButtonCheck, true)
        }

        if (favoritesOnly) {
            // Initial state is SELECTED
            val favoritesButton = findViewById<CardView>(ViewIds.favoritesButton)
            val favoritesButtonCheck = findViewById<ImageView>(ViewIds.favoritesButtonCheck)
            setButtonSelected(favoritesButton, favoritesButtonCheck, true)
        }

        // The same toggle logic is wired to all three cards; the handler tells favorites apart by
        // comparing views.
        setupFilterButton(findViewById(ViewIds.unifiButton), findViewById(ViewIds.unifiButtonCheck))
        setupFilterButton(findViewById(ViewIds.travelButton), findViewById(ViewIds.travelButtonCheck))
        setupFilterButton(findViewById(ViewIds.favoritesButton), findViewById(ViewIds.favoritesButtonCheck))
    }

    private fun setupApplyButton() {
        findViewById<FontButton>(ViewIds.applyButton).setOnClickListener {
            val intent = Intent()
            // The result carries the fields as they stand, including null category or type.
            intent.putExtra(RIPPLE_CATEGORY_KEY, selectedCategory)
            intent.putExtra(RIPPLE_TYPE_KEY, selectedType)
            intent.putExtra(RIPPLE_FAV_ONLY_KEY, favoritesOnly)
            setResult(Activity.RESULT_OK, intent)
            supportFinishAfterTransition()
            AnalyticsTracker.trackEvent("Category: $selectedCategory Types: $selectedType FavoritesOnly: $favoritesOnly", "Filter")
        }
    }

    /**
     * The parameter names say unifi, but this handles whichever card is passed in.
     */
    private fun setupFilterButton(unifiButton: CardView, unifiButtonCheck: View) {
        unifiButton.setOnClickListener { view ->
            val isSelected = !unifiButton.isSelected
            setButtonSelected(unifiButton, unifiButtonCheck, isSelected)
            // Tapping favorites always clears the type. Turning favorites on also deselects both
            // type cards.
            if (view == findViewById<CardView>(ViewIds.favoritesButton)) {
                favoritesOnly = isSelected
                selectedType = null
                if (isSelected) {
                    setButtonSelected(findViewById(ViewIds.travelButton), findViewById(ViewIds.travelButtonCheck), false)
                    setButtonSelected(findViewById(ViewIds.unifiButton), findViewById(ViewIds.unifiButtonCheck), false)
                }

            } else {
                favoritesOnly = false
                // This is an XOR of the two type cards. Only unifi on gives "UNIFI", only travel
                // on gives "I_PASS", and both on or both off give null.
                val oneSelected = findViewById<CardView>(ViewIds.unifiButton).isSelected != findViewById<CardView>(ViewIds.travelButton).isSelected
                selectedType = if (oneSelected) when {
                    findViewById<CardView>(ViewIds.unifiButton).isSelected -> {
                        "UNIFI"
                    }
                    else -> {
                        "I_PASS"
                    }
                } else null
                // Any tap on a type card turns favorites mode off.
                setButtonSelected(findViewById(ViewIds.favoritesButton), findViewById(ViewIds.favoritesButtonCheck), false)
            }
        }
    }

    private fun setButtonSelected(unifiButton: CardView, unifiButtonCheck: View, isSelected: Boolean) {
        unifiButton.run {
            this.isSelected = isSelected
            this.setCardBackgroundColor(ContextCompat.getColor(this@FiltersActivity, if (isSelected) R.color.color_green else R.color.color_purple_light))
            // INVISIBLE rather than GONE keeps the card's layout the same whether the check mark
            // shows or not.
            unifiButtonCheck.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
        }
    }

    private fun selectCategory(adapter: HotspotPagerAdapter) {
        // Finds the position of the starting category, so the pager opens on the matching tab.
        val selectedIndex = ListUtils.indexOf(AppConfig.ACCESS_POINT_CATEGORIES, selectedCategory)
        findViewById<ViewPager>(ViewIds.categoryPager).setCurrentItem(selectedIndex)
        // Posting waits until the pager has run its pending layout work, so the page fragment can
        // exist before it is marked selected.
        findViewById<ViewPager>(ViewIds.categoryPager).post {
            val fragment = adapter.getFragment(selectedIndex)
            if (fragment != null) {
                fragment.setSelected(true)
                animateDivider(fragment.getContentWidth())
            }
        }
    }

    private fun animateDivider(toWidth: Int) {
        // Animates from the divider's current measured width to the target width, for example 0 to
        // 240. Each frame writes the width into layoutParams.
        val valueAnimator = ValueAnimator.ofInt(findViewById<View>(ViewIds.animatedDivider).measuredWidth, toWidth)
        valueAnimator.addUpdateListener { animation ->
            val dividerLayoutParams = findViewById<View>(ViewIds.animatedDivider).layoutParams
            dividerLayoutParams.width = animation.animatedValue as Int
            // Reassigning layoutParams is what makes the view lay out again at the new width.
            findViewById<View>(ViewIds.animatedDivider).layoutParams = dividerLayoutParams
        }
        valueAnimator.start()
    }

    companion object {
        /**
         * The same keys are read from the incoming intent and written to the result intent.
         */
        const val RIPPLE_CATEGORY_KEY = "category"
        const val RIPPLE_TYPE_KEY = "type"
        const val RIPPLE_FAV_ONLY_KEY = "fav_only"
    }
}
