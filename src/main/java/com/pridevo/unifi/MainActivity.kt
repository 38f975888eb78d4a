/*
 * Runs the main screen: a Google map of Wi-Fi access points with a heat-map layer, a search box
 * with debounced results, a place card or tablet details panel, a filter panel, and a bottom tab
 * bar that swaps fragments over the map. Camera-idle events drive both the heat-map request and
 * the access-point request to the view model, and the points come back through a LiveData observer
 * into the cluster renderer. Current location arrives through onLocationAcquired and feeds the
 * camera, the my-location marker, distances, directions, search and a one-time country lookup.
 * Several flags decide what back presses, map clicks and location fixes do: searchActive,
 * placeCardVisible, cameraInitialized and countryChecked. Retrofit calls are kept in fields so
 * each new request cancels the previous one and onDestroy cancels them all.
 */
package com.pridevo.unifi

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.PorterDuff
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.AbsoluteSizeSpan
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.TextView.OnEditorActionListener

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.maps.android.PolyUtil
import com.google.maps.android.SphericalUtil
import com.google.maps.android.heatmaps.HeatmapTileProvider
import com.google.maps.android.heatmaps.WeightedLatLng
import com.pridevo.unifi.adapter.SearchResultsAdapter
import com.pridevo.unifi.cluster.ClusterRenderer
import com.pridevo.unifi.domain.AccessPoint
import com.pridevo.unifi.domain.Country
import com.pridevo.unifi.domain.Directions
import com.pridevo.unifi.domain.PlaceDetails
import com.pridevo.unifi.domain.WeightedPoint
import com.pridevo.unifi.fragments.NearbyPlacesFragment
import com.pridevo.unifi.fragments.NearbyPlacesOfflineFragment
import com.pridevo.unifi.fragments.PlaceDetailsFragment
import com.pridevo.unifi.fragments.TravelFragment
import com.pridevo.unifi.fragments.SettingsFragment
import com.pridevo.unifi.fragments.IntroFragment
import com.pridevo.unifi.fragments.LoginFragment
import com.pridevo.unifi.fragments.CountryListFragment
import com.pridevo.unifi.service.CountryDownloadService
import com.pridevo.unifi.utils.ViewUtils
import com.pridevo.unifi.utils.NetworkUtils
import com.pridevo.unifi.utils.FormatUtils
import com.pridevo.unifi.utils.ErrorLayouts
import com.pridevo.unifi.utils.LocaleUtils
import com.pridevo.unifi.utils.DeviceUtils
import com.pridevo.unifi.utils.MapBoundsUtils
import com.pridevo.unifi.utils.ResourceStatus
import com.pridevo.unifi.widget.FilterPanelBackground
import com.pridevo.unifi.preferences.AppPreferences
import com.pridevo.unifi.listener.ItemClickListener
import com.pridevo.unifi.listener.LocationListener2

import kotlinx.android.synthetic.main.activity_main.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.util.ArrayList
import java.util.Locale

/**
 * Acts as its own map-ready callback, search TextWatcher and click listener for search result
 * rows, so the map, the search box and the adapter all call back into this one instance.
 */
class MainActivity : LocationActivity(), OnMapReadyCallback, TextWatcher, ItemClickListener<AccessPoint> {

    /**
     * Stays null until onMapReady runs and is reset to null in onDestroy; code reached before the
     * map is ready must check it.
     */
    private var googleMap: GoogleMap? = null

    /**
     * Created once by showMyLocationMarker; after that, location updates only move it.
     */
    private var myLocationMarker: Marker? = null
    /**
     * Google route line
     */
    private var routePolyline: Polyline? = null

    /**
     * Main cluster manager
     */
    private var clusterManager: ClusterRenderer? = null
    /**
     * Tells us whether our camera has initialized, so that we can process loaded location in the future
     */
    private var cameraInitialized: Boolean = false

    /**
     * Provider of heat-map data
     */
    private var heatmapProvider: HeatmapTileProvider? = null

    /**
     * Overlay for the heat-map
     */
    private var heatmapOverlay: TileOverlay? = null

    /**
     * Current loaded bounds for heat map
     */
    private var heatmapBounds: LatLngBounds? = null

    /**
     * Related to heatmap bounds if this zoom level deviates from the one used to load
     * heatmap then new heatmap should be loaded
     */
    private var heatmapZoom: Float = 0f

    /**
     * Call for heat map, if any running
     */
    private var heatmapCall: Call<List<WeightedPoint>>? = null

    /**
     * Call for directions, if any running
     */
    private var directionsCall: Call<Directions>? = null

    /**
     * Call for text search
     */
    private var searchCall: Call<List<AccessPoint>>? = null

    /**
     * Call for country detect
     */
    private var countryCall: Call<Country>? = null

    /**
     * Whether we showed place card or not
     */
    private var placeCardVisible: Boolean = false

    /**
     * Whether we are in the search mode or not
     */
    private var searchActive: Boolean = false

    /**
     * Search results adapter
     */
    private var searchAdapter: SearchResultsAdapter? = null

    /**
     * Listener for back stack changes
     */
    private var backStackListener: FragmentManager.OnBackStackChangedListener? = null

    /**
     * Handler used for delaying the search
     */
    private var handler: Handler? = Handler(Looper.getMainLooper())
    /**
     * Reference to pending search runnable
     */
    private var searchRunnable: Runnable? = null
    /**
     * Flag that prevents multiple country checks in one session
     */
    private var countryChecked: Boolean = false

    /**
     * Assigned only on tablets in setupFilterPanel; each use is behind a tablet check or reached
     * from a tablet-only branch.
     */
    private var filterPanel: View? = null

    /**
     * Index into the navigation bar children and the nav icon and colour arrays, so it runs from 0
     * to 3; it is saved in onSaveInstanceState.
     */
    private var selectedTab: Int = 0

    /**
     * Kept so the previous point's observer can be removed before another point is observed.
     */
    private var favoriteLiveData: LiveData<Boolean>? = null

    /**
     * Kept for the same reason as favoriteLiveData, so only the most recently shown point's
     * details reach the card.
     */
    private var placeDetailsLiveData: LiveData<*>? = null

    /**
     * A tab passed in the launching intent wins over the saved state; the bundle is read only when
     * the intent has no tab extra, and the result is 0 when both are absent.
     */
    private fun readSelectedTab(bundle: Bundle?) {
        selectedTab = intent.getIntExtra(EXTRA_SELECTED_TAB, 0)
        if (bundle != null && !intent.hasExtra(EXTRA_SELECTED_TAB)) {
            selectedTab = bundle.getInt(EXTRA_SELECTED_TAB)
        }
    }

    /**
     * Returns null for any index outside 0 to 3, and changeMainFragment dereferences its argument
     * with !!, so only valid tab indices may reach it.
     */
    private fun createTabFragment(current: Int): Fragment? {
        when (current) {
            0 -> {
                AnalyticsTracker.track("Nearby places")
                return NearbyPlacesOfflineFragment()
            }
            1 -> {
                // Tab 1 has three stages: the intro until it has been shown, then login until
                // travel is activated, then the travel status screen; the analytics label follows
                // the same order.
                AnalyticsTracker.track(if (!AppPreferences.isIntroShown(this)) "Intro" else if (!AppPreferences.isTravelActivated(this)) "Login" else "Hotspot status")
                AnalyticsTracker.track("Unifi Travel")
                return if (!AppPreferences.isIntroShown(this)) IntroFragment() else if (!AppPreferences.isTravelActivated(this)) LoginFragment() else TravelFragment()
            }
            2 -> {
                AnalyticsTracker.track("Countries")
                return CountryListFragment()
            }
            3 -> {
                AnalyticsTracker.track("Settings")
                return SettingsFragment()
            }
        }
        return null
    }

    /**
     * The hotspot tab shows the live map only when a network is available: the overlay fragment is
     * removed and the map controls slide back in. Offline, or for any other tab, a fragment from
     * createTabFragment covers the map and the search and filter panels are reset.
     */
    private fun selectTab(tab: Int) {
        if (tab == 0 && NetworkUtils.isNetworkAvailable(this)) {
            val f = supportFragmentManager.findFragmentById(R.id.mainFragment)
            if (f != null) {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.remove(f)
                transaction.commit()
            }
            showMapViews()
            AnalyticsTracker.track("Hotspots")
        } else {
            changeMainFragment(createTabFragment(tab), false)
            resetPanels()
        }
    }

    /**
     * Observe the favorite state of the given point and toggle it on click
     */
    private fun observeFavorite(point: AccessPoint) {
        // Drops the observer attached for the previously shown point; without this, its favourite
        // state could still repaint the button.
        favoriteLiveData?.removeObservers(this)
        favoriteLiveData = viewModel.isFavoriteLiveData(point)
        favoriteLiveData?.observe(this, Observer { isFavorite ->
            if (isFavorite) {
                placeFavoriteButton?.setImageResource(R.drawable.ic_favorite_active_outline)
            } else {
                placeFavoriteButton?.setImageResource(R.drawable.ic_favorite_outline)
            }
        })
        // The listener is replaced on every call, so a click always goes to the view model rather
        // than to a closure over an earlier point.
        placeFavoriteButton?.setOnClickListener {
            viewModel.onFavoriteClick()
        }
    }

    /**
     * Show call and load details for given [AccessPoint]
     */
    private fun showPlaceCard(point: AccessPoint) {
        // Cancels any pending Glide load into the image view, so a photo still downloading for the
        // previous point cannot land on this card.
        Glide.with(this).clear(placeImageView!!)

        placeImageView?.setImageResource(AccessPoint.getPlaceholderForCategory(point.category))
        placeNameTextView?.text = point.title
        placeFavoriteButton?.setImageResource(point.getTypeDrawable())

        // formatDistance returns null when there is no location yet, and the distance row is
        // hidden in that case.
        val distance = formatDistance(point)
        if (distance != null) {
            val units = " km"
            // The unit is appended and only its characters are shrunk: for distance "1.5", start
            // is 3 and the 16 dp span covers indices 3 to 6, which is " km".
            val text = SpannableString(distance + units)
            val start: Int = distance.length
            text.setSpan(AbsoluteSizeSpan(16, true), start, start + units.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            placeDistanceValueTextView?.text = text
            placeDistanceValueTextView?.visibility = View.VISIBLE
        } else {
            placeDistanceValueTextView?.visibility = View.GONE
        }
        // Directions need a start point, so the icon only appears once a location is known;
        // tapping it closes the card before the route is requested.
        if (hasCurrentLocation()) {
            placeDirectionsIcon?.visibility = View.VISIBLE
            placeDirectionsIcon?.setOnClickListener {
                hidePlaceCard()
                loadDirections(point.lat, point.lng)
            }
        } else {
            placeDirectionsIcon?.visibility = View.GONE
        }
        // Opens PlaceActivity with a shared-element animation of the photo. The distance text may
        // be null, and the cached details may be absent for this id; the result comes back in
        // onActivityResult under RC_PLACE_DETAILS.
        placeLayout!!.setOnClickListener {
            // Shared element transition of the place image
            val placeOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    this,
                    Pair.create<View, String>(placeImageView, ViewCompat.getTransitionName((placeImageView!!))))

            val intent = Intent(this, PlaceActivity::class.java)
            intent.putExtra(EXTRA_ACCESS_POINT, point)
            intent.putExtra(EXTRA_DISTANCE_TEXT, distance)
            intent.putExtra(EXTRA_PLACE, viewModel.placeCache[point.id])
            ActivityCompat.startActivityForResult(this, intent, RC_PLACE_DETAILS, placeOptions.toBundle())
        }
        // Observers are registered before the card is animated in, so favourite state and the
        // photo can arrive while it slides.
        observeFavorite(point)
        observePlaceDetails(point)
        showPlaceLayout()
    }

    /**
     * Reset panels
     */
    private fun resetPanels() {

        // Returns the screen to its plain state whenever another fragment covers the map: tablet
        // filter panel hidden, map controls slid away and search cleared, which also closes the
        // overlay.
        hideTabletFilterPanel()

        hideSearchCard()

        clearSearchInput()
    }

    private fun hideTabletFilterPanel() {
        // Only acts when the panel sits in its open position (translationY 0); the panel is hidden
        // at once without the split animation, and the toggle button loses its highlight.
        if (DeviceUtils.isTablet(this) && filterPanel!!.translationY == 0f) {
            filterPanel!!.visibility = View.INVISIBLE
            ViewCompat.setBackground(filterToggleView!!, null)
            filterToggleView!!.colorFilter = null
        }
    }

    /**
     * Hide search card
     */
    private fun hideSearchCard() {
        // Acts only when the search card is at rest. Each control moves twice its own size off
        // screen, up, right or left; showMapViews returns all three to 0.
        if (searchCard!!.translationY == 0f) {
            searchCard!!.animate()
                    .translationY((-searchCard!!.height * 2).toFloat())
                    .setInterpolator(FastOutSlowInInterpolator())
                    .start()
            myLocationCard!!.animate()
                    .translationX((myLocationCard!!.width * 2).toFloat())
                    .setInterpolator(FastOutSlowInInterpolator())
                    .start()
            nearbyPlacesCard!!.animate()
                    .translationX((-nearbyPlacesCard!!.width * 2).toFloat())
                    .setInterpolator(FastOutSlowInInterpolator())
                    .start()
        }
    }

    /**
     * Animate the place card off of the screen
     */
    private fun hidePlaceCard() {
        // Slides the card up by its own height. The flag is cleared at once rather than at the end
        // of the animation, so later back presses and map taps treat the card as closed right
        // away.
        if (placeCardVisible) {
            placeLayout!!.animate()
                    .translationY((-placeLayout!!.height).toFloat())
                    .setInterpolator(FastOutSlowInInterpolator())
                    .start()
            placeCardVisible = false
        }
        // Remove the place details from the back stack
        if (backStackListener != null) {
            // backStackListener is only created by setPlaceDetailsMargin on tablets, so on phones
            // this pop never happens; on tablets it closes the details panel's back-stack entry.
            supportFragmentManager.popBackStack()
        }
    }

    /**
     * Initialize the camera from a geo: intent if there is one, otherwise from
     * the current location
     */
    private fun initCamera() {
        // Order of preference: a geo: link in the launching intent, then the known location, then
        // a fixed default view.
        val intent = intent

        // A parsed geo link counts as initialisation, so a later location fix will not pull the
        // camera away from the linked point.
        if (parseGeoIntent(intent)) {
            cameraInitialized = true
            return
        }

        if (currentLocation != null) {

            val position = LatLng(currentLocation!!.latitude, currentLocation!!.longitude)

            // With a known location the camera jumps, without animation, to street-level zoom 13
            // and the marker is placed.
            googleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(position, LOCATION_ZOOM_DEFAULT.toFloat()))

            if (!searchActive) {
                myLocationCard!!.visibility = View.VISIBLE
                nearbyPlacesCard!!.visibility = View.VISIBLE
            }
            showMyLocationMarker(position)
            cameraInitialized = true

        } else {
            // Default center with more or less appropriate zoom level
            val defaultCenter = LatLng(44.77234540608195, 18.295136131346226)
            // cameraInitialized stays false here, so the first fix in onLocationAcquired can still
            // move the camera to the user.
            googleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultCenter, LOCATION_ZOOM_HEATMAP.toFloat()))
        }
    }

    private fun hasCurrentLocation(): Boolean {
        return currentLocation != null
    }

    /**
     * Refresh Wifi access points for the visible region. When zoomed out too far
     * the markers are removed instead
     */
    private fun updateAccessPoints() {

        // The zoom decides the cut-off: below 4.5, for example at 3.0, all pins are cleared and no
        // request is made, leaving only the heat map.
        val zoom = googleMap!!.cameraPosition.zoom

        if (zoom < LOCATION_ZOOM_REFRESH) {
            // Remove all the access points markers
            clusterManager?.clearMarkers()
            return
        }

        val visibleRegion = googleMap!!.projection.visibleRegion

        // Results come back asynchronously through the LiveData observed in observeAccessPoints,
        // not from this call.
        viewModel.fetchAccessPoints(visibleRegion.latLngBounds, zoom)
    }

    /**
     * Update the heatmap if the visible bounds deviated enough from the loaded ones
     */
    private fun updateHeatmap() {

        // With the I_PASS filter there is no heat map, so the overlay and provider are discarded.
        // Clearing heatmapBounds and heatmapProvider makes the next load under another filter
        // rebuild the overlay from scratch.
        if (viewModel.filterType != null && viewModel.filterType == PLACE_TYPE_IPASS) {
            // Nothing to do here, there is no heatmap
            heatmapCall?.cancel()
            heatmapOverlay?.remove()
            heatmapBounds = null
            heatmapProvider = null
            return
        }

        val visibleRegion = googleMap!!.projection.visibleRegion

        val zoom = googleMap!!.cameraPosition.zoom

        // Check if we've got too far away from old load and if we did then we can load new one
        if (heatmapBounds != null
                && heatmapBounds!!.contains(visibleRegion.latLngBounds.northeast)
                && heatmapBounds!!.contains(visibleRegion.latLngBounds.southwest)
                && Math.abs(heatmapZoom - zoom) <= LOCATION_ZOOM_ALLOW_LOAD) {
            return
        }

        // The loaded area is wider than the screen so that small pans stay inside it and the early
        // return above applies.
        heatmapBounds = MapBoundsUtils.expandBounds(visibleRegion.latLngBounds, HEATMAP_BOUND)
        heatmapZoom = zoom

        // Calculate bounds for the visible zone
        val bounds = String.format(Locale.ENGLISH, "%f,%f,%f,%f",
                Math.min(heatmapBounds!!.northeast.latitude, heatmapBounds!!.southwest.latitude),
                Math.min(heatmapBounds!!.northeast.longitude, heatmapBounds!!.southwest.longitude),
                Math.max(heatmapBounds!!.northeast.latitude, heatmapBounds!!.southwest.latitude),
                Math.max(heatmapBounds!!.northeast.longitude, heatmapBounds!!.southwest.longitude))

        Log.d("MainActivity", "Loading Heat-map data for: $bounds zoom: $heatmapZoom")

        // Only the newest request matters; cancelling the old one keeps a slow response for an
        // earlier area from overwriting newer data.
        heatmapCall?.cancel()
        // The zoom is truncated for the request, so 10.7 is sent as 10.
        var call: Call<List<WeightedPoint>> = NetworkClient.heatMaps.getHeatMapPoints(heatmapZoom.toInt(), bounds)
        heatmapCall = call

        call.enqueue(object : Callback<List<WeightedPoint>> {

            override fun onResponse(call: Call<List<WeightedPoint>>, response: Response<List<WeightedPoint>>) {

                // An unsuccessful, empty or late response (map already released in onDestroy)
                // keeps whatever heat map is on screen.
                if (!response.isSuccessful || response.body() == null || response.body()!!.isEmpty() || googleMap == null) return

                var heatData: MutableList<WeightedLatLng> = ArrayList()

                for (weightedPoint in response.body()!!) {
                    heatData.add(WeightedLatLng(LatLng(weightedPoint.lat, weightedPoint.lng), weightedPoint.weight))
                }

                Log.d("MainActivity", "Heat-map data loaded")

                // The first successful load creates the provider and adds the overlay once. Later
                // loads swap the provider's data and clear the tile cache, because tiles already
                // drawn would otherwise keep showing the old data.
                if (heatmapProvider == null) {
                    heatmapProvider = HeatmapTileProvider.Builder()
                            .weightedData(heatData)
                            .radius(HEATMAP_RADIUS)
                            .build()
                    heatmapOverlay = googleMap!!.addTileOverlay(TileOverlayOptions().tileProvider(heatmapProvider))

                } else {

                    heatmapProvider!!.setWeightedData(heatData)
                    heatmapOverlay!!.clearTileCache()
                }
            }

            override fun onFailure(call: Call<List<WeightedPoint>>, t: Throwable) {}
        })
    }

    /**
     * Observer that will handle pin loading
     */
    private fun observeAccessPoints() {
        // The marker set is rebuilt from scratch on every success. A LOADING or ERROR state
        // empties the map, so stale pins never stay next to a failed or pending request.
        viewModel.getAccessPoints().observe(this, Observer { listResource ->
            if (listResource == null) return@Observer
            when (listResource!!.status) {
                ResourceStatus.SUCCESS -> {

                    clusterManager?.clearMarkers()
                    if (listResource.data != null) {
                        for (item in listResource.data!!) {
                            clusterManager?.addMarker(item)
                        }
                    } else if (viewModel.favoritesOnly) {

                        ViewUtils.displayToast(this, R.string.error_favorites_empty)
                    }
                }
                ResourceStatus.ERROR, ResourceStatus.LOADING -> clusterManager?.clearMarkers()
            }
        })
    }

    private fun clearSearchInput() {
        // Setting null text also fires afterTextChanged, which schedules the debounced runnable;
        // with empty text that runnable only hides the overlay.
        searchInput!!.setText(null)
        setSearchOverlayVisible(false)
    }

    /**
     * Filter button will open the [FiltersActivity] on mobile and
     * toggle the filter panel on tablet
     */
    private fun setupFilterButton() {
        // On phones the current filter is passed to FiltersActivity and the user's choice returns
        // in onActivityResult under RC_FILTER; tablets open the inline panel instead.
        filterToggleView!!.setOnClickListener {
            if (!DeviceUtils.isTablet(this@MainActivity)) {
                var intent = Intent(this@MainActivity, FiltersActivity::class.java)
                intent.putExtra(EXTRA_FILTER_CATEGORY, viewModel.filterCategory)
                intent.putExtra(EXTRA_FILTER_TYPE, viewModel.filterType)
                intent.putExtra(EXTRA_FILTER_FAVORITES, viewModel.favoritesOnly)
                startActivityForResult(intent, RC_FILTER)
            } else {
                toggleFilterPanel()
            }
        }
    }

    /**
     * Init the main map view
     */
    private fun initMap() {
        // The map is delivered later through onMapReady; until then googleMap stays null.
        var mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    private fun setupLocateButton() {
        // Does nothing until both the map and a location exist; it animates back to zoom 13 around
        // the user.
        myLocationCard!!.setOnClickListener {
            if (googleMap == null) return@setOnClickListener
            if (currentLocation != null) {
                googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(currentLocation!!.latitude, currentLocation!!.longitude), LOCATION_ZOOM_DEFAULT.toFloat()))
            }
        }
    }

    /**
     * Sets up button clicks on different tabs
     */
    private fun setupTabs() {
        // One listener serves every tab and finds the tab index by comparing view identity with
        // each navigation bar child.
        val onClick = View.OnClickListener { view ->
            for (i in 0 until navigationBar!!.childCount) {
                if (view === navigationBar!!.getChildAt(i)) {
                    setTabSelected(i)
                    selectTab(i)
                }
            }
        }

        for (i in 0 until navigationBar!!.childCount) {
            navigationBar!!.getChildAt(i).setOnClickListener(onClick)
        }

        // Posting delays the first selection until the bar has been laid out, and it replays the
        // restored or requested tab through the normal click path.
        navigationBar!!.post { onClick.onClick(navigationBar!!.getChildAt(selectedTab)) }
    }

    /**
     * This button will open place list fragment. See [NearbyPlacesFragment] for more info
     */
    private fun setupNearbyButton() {
        // Needs a location because the nearby list is built around it; without one the tap is
        // ignored.
        nearbyPlacesCard!!.setOnClickListener {
            if (currentLocation != null) {
                changeMainFragment(NearbyPlacesFragment.newInstance(currentLocation), false)
                resetPanels()
            }
        }
    }

    private fun setupSearchBox() {
        searchInput!!.addTextChangedListener(this)
        searchInput!!.setOnClickListener {
            // Tapping the box while results are closed reruns the last search at once, so the
            // overlay reopens without waiting for the debounce.
            if (searchResultsOverlay!!.visibility == View.VISIBLE) return@setOnClickListener

            val text = searchInput!!.text

            if (text!!.isNotEmpty() && searchRunnable != null) {
                searchRunnable!!.run()
            }
        }
        // The keyboard search action searches right away, bypassing the 600 ms debounce; an empty
        // query is ignored but the action is still consumed.
        searchInput!!.setOnEditorActionListener(OnEditorActionListener { textView, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Hide keyboard
                if (!TextUtils.isEmpty(searchInput!!.text)) {
                    ViewUtils.hideSoftKeyboard(this)
                    searchPlaces(searchInput!!.text!!.toString())
                }
                return@OnEditorActionListener true
            }
            false
        })
        // The overlay starts as GONE so setSearchOverlayVisible can place it above the screen
        // before its first slide in.
        searchResultsOverlay!!.visibility = View.GONE
        searchResultsList!!.layoutManager = LinearLayoutManager(this)
        searchResultsList!!.alpha = 0f
        searchResultsList!!.visibility = View.GONE
        searchAdapter = SearchResultsAdapter(this)
        searchResultsList!!.adapter = searchAdapter
        clearSearchButton!!.setOnClickListener { clearSearchInput() }
    }

    /**
     * Setup filter panel
     */
    private fun setupFilterPanel() {
        // Phones have no filter panel; the place card starts INVISIBLE so showPlaceLayout can
        // position it above the screen on first show.
        if (!DeviceUtils.isTablet(this)) {
            placeLayout!!.visibility = View.INVISIBLE
            return
        }
        filterPanel = findViewById(R.id.filterLayout)
        ViewCompat.setBackground(filterPanel!!, FilterPanelBackground(this))
        filterPanel?.findViewById<View>(R.id.filterCollapse)?.setOnClickListener { setFilterPanelVisible(false) }

        // A details fragment still present after recreation means the navigation must keep its
        // shifted margin.
        if (supportFragmentManager.findFragmentById(R.id.main_details_fragment) != null) {
            setPlaceDetailsMargin(true)
        }
    }

    /**
     * We won't allow this on small devices
     */
    private fun toggleFilterPanel() {
        // Open means at rest and visible; any other state, including one in the middle of an
        // animation, opens the panel.
        if (filterPanel!!.translationY == 0f && filterPanel!!.visibility == View.VISIBLE) {
            setFilterPanelVisible(false)
        } else {
            setFilterPanelVisible(true)
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    /**
     * Debounces typing. The runnable is created once and reused, and each change removes the
     * pending run and schedules it again, so typing "caf" quickly gives a single search 600 ms
     * after the last key.
     */
    override fun afterTextChanged(editable: Editable) {
        // We will handle delay by delaying handler
        if (searchRunnable == null) {
            searchRunnable = Runnable {
                // this should show the overlay
                val text = searchInput!!.text
                if (text!!.isNotEmpty()) {
                    if (!searchActive) {
                        setSearchOverlayVisible(true)
                    }
                    clearSearchButton!!.visibility = View.VISIBLE
                    searchPlaces(searchInput!!.text!!.toString())
                } else {
                    if (searchResultsOverlay!!.visibility == View.VISIBLE) {
                        setSearchOverlayVisible(false)
                    }
                }
            }
        } else {
            handler!!.removeCallbacks(searchRunnable)
        }
        handler!!.postDelayed(searchRunnable, SEARCH_DELAY.toLong())
    }

    /**
     * Change main fragment
     */
    fun changeMainFragment(fragment: Fragment?, addToBackStack: Boolean) {
        // Both branches replace the main container and commit while allowing state loss, so this
        // may run after onSaveInstanceState; only the back-stack entry differs. The fragment must
        // not be null.
        var transaction = supportFragmentManager.beginTransaction()
        if (!addToBackStack) {
            transaction.replace(R.id.mainFragment, fragment!!)
            transaction.commitAllowingStateLoss()
        } else {
            transaction.replace(R.id.mainFragment, fragment!!)
            transaction.addToBackStack(null)
            transaction.commitAllowingStateLoss()
        }
    }

    /**
     * Load directions to the marker position
     */
    fun loadDirections(targetLat: Double, targetLng: Double) {
        // Any previous route is removed and its request cancelled before a new one, so only one
        // polyline is drawn at a time.
        clearRoute()
        directionsCall?.cancel()

        // Reads currentLocation with !!, so callers must only reach this with a known location.
        val start = currentLocation!!.latitude.toString() + "," + currentLocation!!.longitude
        val end = "$targetLat,$targetLng"

        directionsCall = NetworkClient.google.getDirections(start, end)

        directionsCall!!.enqueue(object : Callback<Directions> {
            override fun onFailure(call: Call<Directions>, t: Throwable) {
                // Cancelled requests and a closing activity do not surface an error.
                if (call.isCanceled || isFinishing) return
                ErrorLayouts.handleError(this@MainActivity, t.message)
            }

            override fun onResponse(call: Call<Directions>, response: Response<Directions>) {
                // A failed response or one with no routes leaves the map untouched.
                if (!response.isSuccessful || response.body() == null || response.body()!!.routes == null || response.body()!!.routes.isEmpty()) return

                val route = response.body()!!.routes[0]
                val directions = route.encodedPath!!

                // Only the first route is drawn; its encoded polyline is decoded into points and
                // drawn in the accent colour.
                val decoded = PolyUtil.decode(directions)
                routePolyline = googleMap!!.addPolyline(PolylineOptions()
                        .addAll(decoded)
                        .color(ContextCompat.getColor(this@MainActivity, R.color.colorAccent)))

                // Afterwards move the camera to the route
                val bounds = LatLngBounds.builder()
                // The camera fits the start, the target and every route point with 100 px padding,
                // so a winding route stays fully in view.
                bounds.include(LatLng(currentLocation!!.latitude, currentLocation!!.longitude))
                bounds.include(LatLng(targetLat, targetLng))
                for (point in routePolyline!!.points) {
                    bounds.include(point)
                }
                googleMap!!.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100))
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Tablets follow the default orientation
        if (DeviceUtils.isTablet(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {

            // Lay the content out behind the status bar
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        super.onCreate(savedInstanceState)

        LocaleUtils.updateLocale(this)

        setContentView(R.layout.activity_main)

        // Must run before setupTabs, whose posted click uses selectedTab.
        readSelectedTab(savedInstanceState)

        // Must run before the map and tabs are set up because it decides, from the device type,
        // whether placeLayout starts hidden and whether filterPanel exists.
        setupFilterPanel()

        observeUpdates()
        observeAccountSuspended()

        setupSearchBox()

        setupNearbyButton()

        setupFilterButton()

        setupTabs()

        initMap()

        setupLocateButton()

        observeAccessPoints()

    }

    override fun onDestroy() {
        // Every in-flight request is cancelled and any pending debounced search is removed so no
        // callback touches the released views or map.
        heatmapCall?.cancel()
        directionsCall?.cancel()
        searchCall?.cancel()
        countryCall?.cancel()
        if (searchRunnable != null) {
            handler?.removeCallbacks(searchRunnable)
        }
        searchRunnable = null
        // Nulling the handler and map makes later null-checked paths, such as the heat-map
        // callback, skip their work.
        handler = null
        googleMap = null
        heatmapOverlay = null
        heatmapProvider = null
        super.onDestroy()
    }

    /**
     * Runs on each location fix. It forwards the position to the main fragment if it listens,
     * restores the map controls, initialises the camera once, keeps the marker in place and starts
     * the country lookup once.
     */
    override fun onLocationAcquired(location: Location, cached: Boolean) {
        val mLastLocation = LatLng(location.latitude, location.longitude)
        val mainFragment = supportFragmentManager.findFragmentById(R.id.mainFragment)
        if (mainFragment != null && mainFragment is LocationListener2) {
            mainFragment.onLocationChanged(mLastLocation)
        }

        // While the search overlay is open the map controls stay hidden; setSearchOverlayVisible
        // brings them back.
        if (!searchActive) {
            myLocationCard!!.visibility = View.VISIBLE
            nearbyPlacesCard!!.visibility = View.VISIBLE
        }

        // Check if we have initialized the camera and if we did handle geo link or not
        if (!cameraInitialized && googleMap != null) {
            // The flag is set before moving, so only the first fix after startup moves the camera
            // and later fixes leave the user's panning alone.
            cameraInitialized = true
            googleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(mLastLocation, LOCATION_ZOOM_DEFAULT.toFloat()))
        }

        if (myLocationMarker != null) {
            myLocationMarker!!.position = mLastLocation
        } else if (googleMap != null) {
            showMyLocationMarker(mLastLocation)
        }

        // Detect country only if it wasn't precached
        if (!cached && !countryChecked) {
            countryChecked = true
            fetchCountry(location)
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // Everything map-related waits for this callback; the cluster renderer and listeners need
        // the map instance.
        this.googleMap = googleMap

        // Disable the Google map toolbar
        googleMap.uiSettings.isMapToolbarEnabled = false

        clusterManager = ClusterRenderer(this, this.googleMap)

        // Tapping empty map clears the current route and closes the card or details panel.
        googleMap.setOnMapClickListener {
            clearRoute()
            // Remove previous details
            hidePlaceCard()
        }

        // Heat map and pins are both refreshed only when the camera stops, not on every frame of a
        // gesture.
        googleMap.setOnCameraIdleListener {
            updateHeatmap()
            updateAccessPoints()
        }
        googleMap.setOnMarkerClickListener { marker ->
            val item = clusterManager?.getClusterItem(marker)
            if (item != null) {
                // A real cluster zooms to fit its members with 100 px padding; a single item opens
                // its place. Returning true consumes the click so the map's default marker
                // handling does not run.
                if (clusterManager!!.isRealCluster(item)) {
                    val bounds = item.bounds

                    if (bounds != null) {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100))
                    }
                } else {
                    showPlace(item.singleItem)
                }
            }
            true
        }
        // After the listeners are wired, the camera is placed and the first data loads are started
        // for the initial view.
        initCamera()
        updateHeatmap()
        updateAccessPoints()
    }

    /**
     * Handle the new intent
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Handles geo links delivered while the activity is already running; parseGeoIntent
        // dereferences googleMap with !!, so the map must already be ready.
        parseGeoIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(EXTRA_SELECTED_TAB, selectedTab)
    }

    /**
     * Set the current filter and refresh the map data
     */
    fun setFilter(category: String?, type: String?, favoritesOnly: Boolean) {
        // The filter is stored in the view model first; the map is refreshed only if it exists,
        // and otherwise the first camera idle uses the new filter.
        viewModel.updateFilterState(category, type, favoritesOnly)
        Log.e("MainActivity", "Filter state - category: $category type: $type favorites: $favoritesOnly")
        if (googleMap != null) {
            updateAccessPoints()
            updateHeatmap()
        }
    }

    /**
     * Every tab is first reset to its inactive icon and colour, then the chosen one is
     * highlighted. Children must be TextViews and their count must not exceed the four entries in
     * each nav array.
     */
    fun setTabSelected(item: Int) {
        selectedTab = item
        for (i in 0 until navigationBar!!.childCount) {
            var child = navigationBar!!.getChildAt(i) as TextView
            child!!.setCompoundDrawablesWithIntrinsicBounds(0, navIconsInactive!![i], 0, 0)
            child!!.setTextColor(ContextCompat.getColor(this, R.color.navigation_text))
        }
        var child = navigationBar!!.getChildAt(item) as TextView
        child.setCompoundDrawablesWithIntrinsicBounds(0, navIconsActive!![item], 0, 0)
        child.setTextColor(ContextCompat.getColor(this, navTextColors!![item]))
    }

    /**
     * Show map action buttons with animation
     */
    fun showMapViews() {
        // Returns the three controls to their resting position; the counterpart of hideSearchCard.
        searchCard!!.animate().translationY(0f).setInterpolator(FastOutSlowInInterpolator()).start()
        myLocationCard!!.animate().translationX(0f).setInterpolator(FastOutSlowInInterpolator()).start()
        nearbyPlacesCard!!.animate().translationX(0f).setInterpolator(FastOutSlowInInterpolator()).start()
    }

    override fun onItemClicked(place: AccessPoint) {
        // Closing the overlay also hides any place card before the camera moves.
        setSearchOverlayVisible(false)

        var latLng = LatLng(place.lat, place.lng)
        // Zooms to four levels below the map maximum, for example 17 when the maximum is 21.
        googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, googleMap!!.maxZoomLevel - 4))
        // Results of type GOOGLE only move the camera and get no place card.
        if (PLACE_GOOGLE != place.type) {
            showPlace(place)
        }
    }

    private fun openInApp(appUrl: String, storePackage: String) {
        var intent = Intent(Intent.ACTION_VIEW)
        intent.setData(Uri.parse(appUrl))
        // setPackage limits the view intent to that store app. If it is not installed,
        // any other app that handles the link is used instead.
        intent.setPackage(storePackage)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // If no app at all can handle the link, the intent is dropped without an error.
            intent.setPackage(null)
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            }
        }
    }

    /**
     * Show place card
     */
    private fun showPlaceLayout() {

        // On first show the card is INVISIBLE, so it is moved one height above the screen before
        // becoming visible, and then it slides down to 0.
        if (placeLayout!!.visibility == View.INVISIBLE) {
            placeLayout!!.translationY = (-placeLayout!!.height).toFloat()
            placeLayout!!.visibility = View.VISIBLE
        }
        placeLayout!!.animate().translationY(0f).setInterpolator(FastOutSlowInInterpolator()).start()
        placeCardVisible = true
    }

    /**
     * Show a dialog when the travel account gets suspended
     */
    private fun observeAccountSuspended() {
        // A dialog is shown each time a true value is emitted; null and false are ignored.
        viewModel.isAccountSuspended.observe(this, Observer { isSuspended ->
            if (isSuspended != null && isSuspended) {
                var dialog = AlertDialog.Builder(this)
                dialog.setTitle(R.string.travel_deactivated_title)
                dialog.setMessage(R.string.travel_deactivated_message)
                dialog.setPositiveButton(R.string.travel_deactivated_action, null)
                dialog.show()
            }
        })
    }

    /**
     * Show place details. On tablets we will show the details panel and on small devices
     * we will show the place card
     */
    private fun showPlace(place: AccessPoint) {
        // On tablets the details go into a side panel with its own back-stack entry, and the
        // navigation is shifted before the commit so the back-stack count taken there is the count
        // without this entry.
        if (DeviceUtils.isTablet(this)) {
            setPlaceDetailsMargin(false)
            var args = PlaceDetailsFragment.newInstance(place, formatDistance(place),
                    viewModel.placeCache[place.id])
            var transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.main_details_fragment, args)
            transaction.addToBackStack(null)
            transaction.commit()
        } else {
            // On phones the card replaces the route, so an old route does not stay under a new
            // place.
            clearRoute()
            showPlaceCard(place)
        }
    }

    /**
     * Shift the navigation by the width of the place details panel and reset the margin
     * once the back stack returns to its previous size
     */
    private fun setPlaceDetailsMargin(adding: Boolean) {

        // Shifts the navigation right by the details panel width.
        val layoutParams = navigationContainer!!.layoutParams as FrameLayout.LayoutParams
        layoutParams.leftMargin = resources.getDimensionPixelSize(R.dimen.place_details_panel_size)

        // An earlier listener means an earlier details entry; it is unhooked and popped at once so
        // only one panel is ever on the back stack.
        if (backStackListener != null) {
            supportFragmentManager.removeOnBackStackChangedListener(backStackListener!!)
            supportFragmentManager.popBackStackImmediate()
        }

        // Target count for closing: when called for a fragment already on the back stack it is the
        // current count minus 1, otherwise the current count. For example, showPlace with an empty
        // stack gives 0; the commit makes it 1, and popping back to 0 resets the margin.
        val backStackCount = supportFragmentManager.backStackEntryCount - if (adding) 1 else 0

        backStackListener = object : FragmentManager.OnBackStackChangedListener {
            override fun onBackStackChanged() {
                // The listener removes itself once the stack returns to the target size, so the
                // margin is reset exactly once.
                if (supportFragmentManager.backStackEntryCount == backStackCount) {
                    layoutParams.leftMargin = 0
                    supportFragmentManager.removeOnBackStackChangedListener(this)
                }
            }
        }
        supportFragmentManager.addOnBackStackChangedListener(backStackListener!!)
    }

    /**
     * The update dialog currently on screen, if any, so observeUpdates does not stack a second
     * one.
     */
    private var updateDialog: AlertDialog? = null

    /**
     * Listen for app updates and after show dialogue if app update is required
     */
    private fun observeUpdates() {
        viewModel.shouldDisplayUpdateDialogue().observe(this, Observer { info ->
            // Every resume after 10 s checks again; a dialog still showing is not stacked upon.
            if (info != null && info.isThereUpdate && updateDialog?.isShowing != true) {
                // A mandatory update blocks the screen and an optional one can be postponed; both
                // open the given store link.
                if (info.isMandatory) {
                    showMandatoryUpdate(info.storeUrl, info.storePackage)
                } else {
                    showOptionalUpdate(info.storeUrl, info.storePackage)
                }
            }
        })
    }

    /**
     * Show dialogue about mandatory update
     */
    private fun showMandatoryUpdate(storeUrl: String, storePackage: String) {
        // Built with a null positive listener and not cancelable, so neither back press nor
        // outside tap closes it.
        var dialog = AlertDialog.Builder(this).setTitle(R.string.update_app_dialogue_title_information)
                .setMessage(R.string.update_app_dialogue_message)
                .setPositiveButton(R.string.update_app_dialogue_button_positive, null)
                // User won't be able to leave without updating...
                .setCancelable(false)
                .create()
        updateDialog = dialog
        dialog.show()

        // The click listener is attached after show() because the button only exists once the
        // dialog is shown; a listener set this way does not dismiss the dialog, so it stays up
        // after the store opens.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            openInApp(storeUrl, storePackage)
        }
    }

    /**
     * Show dialogue about optional update
     */
    private fun showOptionalUpdate(storeUrl: String, storePackage: String) {
        var dialog = AlertDialog.Builder(this)
                .setTitle(R.string.update_app_dialogue_title_information)
                .setMessage(R.string.update_app_dialogue_message)
                .setPositiveButton(R.string.update_app_dialogue_button_positive) { dialog, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        openInApp(storeUrl, storePackage)
                    }
                }
                .setNegativeButton(R.string.update_app_dialogue_later, null)
                .create()
        updateDialog = dialog
        dialog.show()
    }

    /**
     * Format distance that is the distance from the current place to the
     * given Access point
     */
    private fun formatDistance(mAccessPoint: AccessPoint): String? {

        // Without a location there is no distance, and callers hide the distance row.
        if (currentLocation == null) return null

        val distImeters = SphericalUtil.computeDistanceBetween(LatLng(currentLocation!!.latitude, currentLocation!!.longitude), mAccessPoint.position)

        // Afterwards convert data to the correct format
        return String.format(Locale.getDefault(), "%.1f", distImeters / 1000)
    }

    private fun observePlaceDetails(point: AccessPoint) {
        // The old observer is removed first so a slow load for the previous point cannot set this
        // card's photo.
        placeDetailsLiveData?.removeObservers(this)
        val liveData = viewModel.loadPlaceDetails(point)
        placeDetailsLiveData = liveData
        liveData.observe(this, Observer { resource ->
            if (resource == null) return@Observer
            when (resource!!.status) {
                ResourceStatus.LOADING -> {
                }
                // Only the photo is taken from the details; loading shows nothing extra, and the
                // placeholder from showPlaceCard stays until then.
                ResourceStatus.SUCCESS -> resource.data?.let { loadPlacePhoto(point, it) }
                // An error is reported with the resource code unless the activity is already
                // closing.
                ResourceStatus.ERROR -> if (!isFinishing) {
                    ErrorLayouts.handleError(this, resource.code.toString())
                }
            }
        })
    }

    private fun setFilterPanelVisible(visible: Boolean) {
        // On first open the panel is made visible one height above its resting place so the
        // animation can slide it down.
        if (visible && filterPanel!!.visibility == View.INVISIBLE) {
            filterPanel!!.visibility = View.VISIBLE
            filterPanel!!.translationY = -filterPanel!!.height.toFloat()
        }

        // While open, the toggle button gets the gradient background and a white tint; closing
        // removes both.
        ViewCompat.setBackground(filterToggleView!!, if (visible) ContextCompat.getDrawable(this, R.drawable.gradient_purple) else null)
        if (visible) {
            filterToggleView!!.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        } else {
            filterToggleView!!.colorFilter = null
        }

        val panelHeight = filterPanel!!.height

        // One animator moves the panel and the search card together. With height 400 and value 100
        // while opening, the panel sits at -300 and the search card at 100; closing runs the same
        // values the other way.
        var splitAnim = ValueAnimator.ofFloat(0f, panelHeight.toFloat())
        splitAnim.addUpdateListener { animation ->
            val value = animation.animatedValue as Float

            if (visible) {
                filterPanel!!.translationY = -panelHeight + value
                searchCard!!.translationY = value
            } else {
                filterPanel!!.translationY = -value
                searchCard!!.translationY = panelHeight - value
            }
        }

        splitAnim.start()
    }

    /**
     * Clear route from the map
     */
    private fun clearRoute() {
        // Removing the polyline and clearing the field together keeps clearRoute callable any
        // number of times.
        if (routePolyline != null) {
            routePolyline!!.remove()
            routePolyline = null
        }
    }

    private fun loadPlacePhoto(point: AccessPoint, placeDetails: PlaceDetails) {

        // No photos means the category placeholder stays; only the first photo is ever used.
        if (placeDetails.photos == null || placeDetails.photos.isEmpty()) return

        val photo = placeDetails.photos.get(0)

        // Loads at a fixed 700x300 size and caches the original data on disk; no animation is used
        // when the image is swapped in.
        var builder = Glide.with(this).load(photo.url)
                .placeholder(AccessPoint.getPlaceholderForCategory(point.category))
                .fitCenter()
                .override(700, 300)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .dontAnimate()

        builder.into(placeImageView!!)
    }

    private fun setSearchOverlayVisible(visible: Boolean) {
        // The overlay only takes touches while open, so when hidden it does not block the map
        // below.
        searchResultsOverlay!!.isClickable = visible

        // GONE only happens at startup; later closes use INVISIBLE, so this repositioning runs
        // once, before the first slide in.
        if (searchResultsOverlay!!.visibility == View.GONE) {
            // We want to start animation from initial spot...
            searchResultsOverlay!!.translationY = -searchResultsOverlay!!.height.toFloat()
        }

        clearSearchButton!!.visibility = if (visible) View.VISIBLE else View.GONE

        searchResultsOverlay!!.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        // When a place card is open the slide waits 200 ms; the card itself is closed further down
        // in this same call.
        searchResultsOverlay!!.animate()
                .translationY(if (visible) 0f else -searchResultsOverlay!!.height.toFloat())
                .setStartDelay((if (placeCardVisible) 200 else 0).toLong())
                .setInterpolator(FastOutSlowInInterpolator())
                .start()

        searchActive = visible
        // Closing drops the result rows so an old list does not flash when the overlay opens
        // again.
        if (!visible) {
            searchAdapter?.setItems(null)
        }

        // The location and nearby buttons are hidden while searching and come back when the
        // overlay closes.
        myLocationCard!!.visibility = if (visible) View.GONE else View.VISIBLE
        nearbyPlacesCard!!.visibility = if (!visible) View.VISIBLE else View.GONE

        hidePlaceCard()

        // The list fades over 300 ms. It becomes VISIBLE at the start of a fade in and GONE at the
        // end of a fade out, and a cancelled fade jumps straight to the target visibility.
        searchResultsList!!.animate()
                .alpha(if (visible) 1f else 0f)
                .setInterpolator(FastOutSlowInInterpolator())
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        if (visible) {
                            searchResultsList!!.visibility = View.VISIBLE
                        }
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        if (!visible) {
                            searchResultsList!!.visibility = View.GONE
                        }
                    }

                    override fun onAnimationCancel(animation: Animator) {
                        searchResultsList!!.visibility = if (visible) View.VISIBLE else View.GONE
                    }

                    override fun onAnimationRepeat(animation: Animator) {

                    }
                })
                .setDuration(300)
                .start()
    }

    private fun searchPlaces(query: String) {
        // Cancelling the previous search keeps an older, slower result from replacing newer rows.
        searchCall?.cancel()

        mainProgressView!!.visibility = View.VISIBLE

        var call: Call<List<AccessPoint>>
        // Without a location only the query is sent; with one, the coordinates and the app
        // language are sent too.
        if (currentLocation == null) {
            // Make call just with term
            call = NetworkClient.main.searchPlaces(query, null, null, null)
        } else {
            // Make call with the search
            call = NetworkClient.main.searchPlaces(query, currentLocation!!.latitude, currentLocation!!.longitude,
                    AppPreferences.getLanguage(this))
        }

        searchCall = call

        call.enqueue(object : Callback<List<AccessPoint>> {
            override fun onFailure(call: Call<List<AccessPoint>>, t: Throwable) {
                // A cancelled call returns early and leaves the progress view to the search that
                // replaced it.
                if (call.isCanceled) return
                mainProgressView!!.visibility = View.GONE
                searchAdapter!!.setItems(null)
            }

            override fun onResponse(call: Call<List<AccessPoint>>, response: Response<List<AccessPoint>>) {
                // Non-empty results fill the list; an empty or missing body clears it; an
                // unsuccessful response only hides the progress view and keeps the old rows.
                if (response.isSuccessful) {
                    if (response.body() != null && response.body()!!.isNotEmpty()) {
                        searchAdapter!!.setItems(response.body())
                        mainProgressView!!.visibility = View.GONE
                        return
                    }
                    searchAdapter!!.setItems(null)
                }

                mainProgressView!!.visibility = View.GONE
            }
        })

        AnalyticsTracker.trackEvent("Search", "Hotspots")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both results need RESULT_OK: the filter screen returns the three filter values, and the
        // place screen may return coordinates to route to.
        if (resultCode == Activity.RESULT_OK && requestCode == RC_FILTER) {
            setFilter(data!!.getStringExtra(EXTRA_FILTER_CATEGORY), data!!.getStringExtra(EXTRA_FILTER_TYPE), data!!.getBooleanExtra(EXTRA_FILTER_FAVORITES, false))
        } else if (resultCode == Activity.RESULT_OK && requestCode == RC_PLACE_DETAILS) {
            // -1.0 is the default when an extra is missing, so directions load only when both
            // coordinates differ from it.
            val lat = data!!.getDoubleExtra(EXTRA_LAT, -1.0)
            val lng = data!!.getDoubleExtra(EXTRA_LNG, -1.0)
            if (lat != -1.0 && lng != -1.0) {
                loadDirections(lat, lng)
            }
        }
    }

    /**
     * Handle back press especially if search dialog is visible and handle the normal
     * flow when we come back
     */
    override fun onBackPressed() {

        // Each back press closes one layer: the search overlay, then the place card, then the
        // nearby list over the map, and only then the default back handling.
        if (searchActive) {
            setSearchOverlayVisible(false)
            searchInput!!.setText(null)
        } else if (placeCardVisible) {
            // We just want to hide the card in case of any visible
            hidePlaceCard()
        } else {
            // Check if we have some additional fragments available
            val f = supportFragmentManager.findFragmentById(R.id.mainFragment)
            // The nearby list is not on the back stack, so it is removed by hand and the map
            // controls are slid back in.
            if (f is NearbyPlacesFragment) {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.remove(f)
                transaction.commit()
                showMapViews()
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * Parse geo intent and handle it.
     */
    private fun parseGeoIntent(data: Intent) : Boolean {

        // Returns false for intents without a URI or without a comma in it, which leaves camera
        // setup to the other paths.
        val uri = data.data ?: return false

        val thismap = uri.encodedSchemeSpecificPart ?: return false

        val commaPosition = thismap.indexOf(",")

        if (commaPosition == -1) return false

        // Text after "z=" is taken as the zoom. For "37.5,-122.1?z=11" the zoom text is "11",
        // latitude is "37.5", and longitude ends at '?', giving "-122.1".
        val zIndex = thismap.indexOf("z=")

        var zoomText: String? = null

        if (zIndex != -1) {
            zoomText = thismap.substring(zIndex + 2)
        }

        val latitude = java.lang.Double.parseDouble(thismap.substring(0, commaPosition))
        // Longitude stops at the first ',', ';' or '?' after the comma, so altitude or query parts
        // are excluded; if none is found it runs to the end.
        val lngEnd = thismap.substring(commaPosition + 1).indexOfFirst { it == ',' || it == ';' || it == '?' }
        val longitude = java.lang.Double.parseDouble(thismap.substring(commaPosition + 1, if (lngEnd == -1) thismap.length else commaPosition + 1 + lngEnd))

        // Try to convert zoom level to the integer
        val zoomLevel = FormatUtils.parseFloat(zoomText, LOCATION_ZOOM_DEFAULT)

        // Animate to this position
        googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), zoomLevel))
        return true
    }

    private fun showMyLocationMarker(latLng: LatLng) {
        // Adds a new marker each time it is called and keeps only the latest in myLocationMarker.
        myLocationMarker = googleMap!!.addMarker(MarkerOptions()
                .position(latLng)
                .title(getString(R.string.map_my_location))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_my_loaction)))
    }

    /**
     * Collect country data from where user currently is and if the country is not detected
     * then offer him to download the data for the current country
     */
    private fun fetchCountry(location: Location) {
        // Captured so the nested callbacks can pass the activity to AppPreferences.
        val activity = this
        countryCall = NetworkClient.main.getCountryForLocation(location.latitude, location.longitude, Locale.getDefault().toString())
        countryCall!!.enqueue(object : Callback<Country> {
            override fun onResponse(call: Call<Country>, response: Response<Country>) {
                if (response.isSuccessful) {

                    val country = response.body() ?: return

                    // Check if we already have the same country cached
                    if (AppPreferences.isCountrySaved(activity, country.id)) return

                    // Before the first country download, a silent download starts only on Wi-Fi;
                    // on other connections nothing happens and no prompt is shown.
                    if (!AppPreferences.isInitialCountryDownloaded(activity)) {
                        if (NetworkUtils.isConnectedToWifi(baseContext)) {
                            // If we are first time collecting country and it's a Wi-Fi then we can safely
                            // start service without any prompt
                            var i = Intent(this@MainActivity, CountryDownloadService::class.java)
                            i.putExtra("country_id", country.id)
                            i.putExtra("initial", true)
                            startService(i)
                        }
                    } else if (NetworkUtils.isNetworkAvailable(baseContext) && AppPreferences.shouldShowCountryPrompt(activity)) {
                        var builder = AlertDialog.Builder(this@MainActivity)
                        builder.setTitle(R.string.offline_download_title)
                        builder.setMessage(getString(R.string.offline_download_message))
                        builder.setNegativeButton(R.string.offline_download_cancel, null)
                        // Snooze stores the prompt time in preferences; cancel only closes the
                        // dialog.
                        builder.setNeutralButton(R.string.offline_download_snooze) { dialog, which -> AppPreferences.saveCountryDownloadPromptTime(activity) }
                        // Accepting starts the download service with the country id and name and
                        // without the initial flag.
                        builder.setPositiveButton(R.string.offline_download_action) { dialog, which ->
                            // Start downloading the country
                            var i = Intent(this@MainActivity, CountryDownloadService::class.java)
                            i.putExtra("country_id", country.id)
                            i.putExtra("country_name", country.name)
                            startService(i)
                        }
                        builder.show()
                    }
                } else {
                    // Country was not detected, we will try again the next time
                    countryChecked = false
                }
            }

            override fun onFailure(call: Call<Country>, t: Throwable) {
                // Failed to contact the server, or there is no connection. We will check again the next time
                // the location is acquired
                countryChecked = false
            }
        })
    }

    /**
     * Returns a [AccessPointViewModel] for given context
     */
    private val viewModel: AccessPointViewModel by lazy {
        // Created on first use through a factory that builds the repository from the application
        // context; the ViewModelProvider scopes the view model to this activity.
        ViewModelProvider(this,
                AccessPointViewModel.FACTORY(UnifiRepository(applicationContext)))
                .get(AccessPointViewModel::class.java)
    }

    companion object {

        private const val EXTRA_SELECTED_TAB = "selected_tab"
        private const val EXTRA_ACCESS_POINT = "accessPoint"
        private const val EXTRA_DISTANCE_TEXT = "distanceText"
        private const val EXTRA_PLACE = "place"
        private const val EXTRA_FILTER_CATEGORY = "category"
        private const val EXTRA_FILTER_TYPE = "type"
        private const val EXTRA_FILTER_FAVORITES = "fav_only"
        private const val EXTRA_LAT = "lat"
        private const val EXTRA_LNG = "lng"

        /**
         * Request codes that tell the place screen result apart from the filter screen result in
         * onActivityResult.
         */
        private const val RC_PLACE_DETAILS = 121
        private const val RC_FILTER = 190

        /**
         * Zoom levels: 13 around the user, 5.6 for the default view, pins only at 4.5 and above,
         * and a heat-map reload once the zoom moves by more than 2.
         */
        private const val LOCATION_ZOOM_DEFAULT = 13f
        private const val LOCATION_ZOOM_HEATMAP = 5.6f
        private const val LOCATION_ZOOM_REFRESH = 4.5
        private const val LOCATION_ZOOM_ALLOW_LOAD = 2f

        /**
         * HEATMAP_BOUND is passed to MapBoundsUtils.expandBounds to widen the loaded area; the
         * radius of 50 px is the largest the heat-map library accepts.
         */
        private const val HEATMAP_BOUND = 3.0
        private const val HEATMAP_RADIUS = 50

        /**
         * Milliseconds of typing pause before a search is sent.
         */
        private const val SEARCH_DELAY = 600

        /**
         * Filter type with no heat map, and the result type that gets no place card.
         */
        private const val PLACE_TYPE_IPASS = "I_PASS"
        private const val PLACE_GOOGLE = "GOOGLE"

        /**
         * Indexed by tab position 0 to 3, in the same order as the navigation bar children and
         * createTabFragment.
         */
        private val navIconsInactive = intArrayOf(R.drawable.ic_nav_hot_spots, R.drawable.ic_nav_uni_travel, R.drawable.ic_nav_countries, R.drawable.ic_nav_settings)

        private val navIconsActive = intArrayOf(R.drawable.ic_nav_hot_spots_active, R.drawable.ic_nav_uni_travel_active, R.drawable.ic_nav_countries_active, R.drawable.ic_nav_settings_active)

        private val navTextColors = intArrayOf(R.color.navigation_text_hotspots, R.color.navigation_text_unifi, R.color.navigation_text_offline, R.color.navigation_text_settings)
    }
}
