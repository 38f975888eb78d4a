/*
 * Runs MainActivity's map tab with location permissions granted and the last known location in
 * central Paris. A StubServer on port 8089 is shared by the whole class. start builds the
 * activity, optionally with a geo: link as its data, takes the GoogleMap from the map fragment,
 * and waits for both a current location and hotspot markers. The helpers then read markers, list
 * rows and the Favorite table, and tap markers with performMarkerClick. The favorites tests use a
 * separately named database file, while the offline test fills the app's own database before
 * launch.
 */
package com.pridevo.unifi

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.pridevo.unifi.db.AppDatabase
import com.pridevo.unifi.fragments.NearbyPlacesFragment
import com.pridevo.unifi.fragments.NearbyPlacesOfflineFragment
import com.pridevo.unifi.fragments.PlaceDetailsFragment
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stub.StubServer
import java.time.Duration

/** The main screen's map tab, as the program starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class MapTabTest {
    companion object {
        private lateinit var server: StubServer

        /** Retrofit and OkHttp take the VM's name to tell Android: on Android, calls answer on the main thread. */
        @JvmStatic @BeforeClass
        fun startStub() {
            // Set before the server starts and never restored, so every Retrofit and OkHttp
            // instance the class creates behaves as on Android.
            System.setProperty("java.vm.name", "Dalvik")
            server = StubServer().start(8089)
        }

        @JvmStatic @AfterClass
        fun stopStub() = server.stop()
    }

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity
    private lateinit var map: GoogleMap

    /** The device stands in central Paris. */
    @Before
    fun locate() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Stamped with the current time, as a live fix would be.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.8566; longitude = 2.3522; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun await(done: () -> Boolean) {
        // 200 rounds of 25 ms, about 5 seconds. Each round runs the main looper first, which
        // delivers location callbacks, the map callback and network answers.
        repeat(200) { idle(); if (done()) return; Thread.sleep(25) }
        throw AssertionError("timed out")
    }

    private fun start(geo: String? = null) {
        // With no geo link the data is null and the activity starts as from the launcher.
        val intent = Intent(app, MainActivity::class.java).setData(geo?.let(Uri::parse))
        main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        (main.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        await { main.currentLocation != null && points().isNotEmpty() }
    }

    /** Hotspot and cluster markers: all but the "my location" one. */
    private fun points() = map.markers.filter { it.title != main.getString(R.string.map_my_location) }

    /**
     * A set, so marker order doesn't matter and cluster markers, which have no title, add a single
     * null.
     */
    private fun titles() = points().map { it.title }.toSet()

    private fun <T : View> view(id: Int) = main.findViewById<T>(id)

    private fun list(id: Int) = view<RecyclerView>(id)

    /**
     * Every row must have a titleTextView, or this fails with a null pointer.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.titleTextView).text.toString() }

    private fun tap(title: String) = map.performMarkerClick(points().first { it.title == title })

    /**
     * Defaults to the app's own database; another database can be passed in, as the schema test
     * does.
     */
    private fun favoriteIds(db: AppDatabase = AppDatabase.getInstance(app)) = db.openHelper.readableDatabase.query("SELECT id FROM Favorite").use { c ->
        generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
    }

    @Test
    fun markersInBoundsClusterWhenZoomedOut() {
        // Opens the map at zoom level 10, centred on the point given in the link.
        start("geo:48.93,2.44?z=10")
        val bounds = map.projection.visibleRegion.latLngBounds
        assertTrue(points().all { bounds.contains(it.position) })
        // The null entry is the cluster marker, and the other two are single hotspots, which makes
        // three markers in all.
        assertEquals(setOf(null, "Paris North Airport Lounge", "Gare de Lyon Hall 1"), titles())
        assertEquals(3, points().size)

        map.performMarkerClick(points().first { it.title == null })   // the cluster zooms in on its points
        await { "Hotel Rivoli Garden" in titles() }
        // After the zoom, the cluster's two hotspots replace all three earlier markers.
        assertEquals(setOf("Hotel Rivoli Garden", "Cafe Saint-Germain"), titles())
    }

    @Test
    fun geoLinkWithUncertaintyOpensAtItsPoint() {
        // The ";u=35" uncertainty parameter must not get in the way of reading the latitude and
        // longitude.
        start("geo:48.93,2.44;u=35?z=10")
        assertEquals(48.93, map.cameraPosition.target.latitude, 1e-6)
        assertEquals(2.44, map.cameraPosition.target.longitude, 1e-6)
    }

    @Test
    fun searchListsMatchesAndPickMovesCamera() {
        start()
        view<EditText>(R.id.searchInput).setText("berlin")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        await { list(R.id.searchResultsList).childCount == 3 }
        val results = list(R.id.searchResultsList)
        assertEquals(listOf("Berlin Central Station", "Grand Hotel Mitte", "Berlin Airport Gate Area"), rows(results))

        // Child 1 is "Grand Hotel Mitte" in the order checked above.
        results.getChildAt(1).performClick()
        assertEquals(52.5163, map.cameraPosition.target.latitude, 1e-6)
        assertEquals(13.3803, map.cameraPosition.target.longitude, 1e-6)
        assertEquals("Grand Hotel Mitte", view<TextView>(R.id.placeNameTextView).text.toString())
    }

    @Test
    fun emptySearchShowsNothingAndNoError() {
        start()
        view<EditText>(R.id.searchInput).setText("atlantis")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        // The progress view going away marks the end of the search, since no row will ever appear
        // to wait for.
        await { view<View>(R.id.mainProgressView).visibility == View.GONE }
        assertEquals(0, list(R.id.searchResultsList).adapter!!.itemCount)
        // An empty result shows no toast, so it isn't treated as an error.
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun filterNarrowsMarkers() {
        start("geo:48.93,2.44?z=10")
        view<View>(R.id.filterToggleView).performClick()
        // The filter screen is launched for a result, so the test builds it from the recorded
        // request's intent.
        val request = shadowOf(main).nextStartedActivityForResult
        val filters = Robolectric.buildActivity(FiltersActivity::class.java, request.intent).setup().get()
        filters.findViewById<View>(ViewIds.unifiButton).performClick()   // I_PASS only
        filters.findViewById<View>(ViewIds.applyButton).performClick()

        // Hands the filter screen's result back to main, as Android would when that screen
        // finishes.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(filters).resultIntent)
        await { titles() == setOf("Paris North Airport Lounge") }
    }

    @Test
    fun markerOpensCardThenPlaceDetails() {
        start()
        tap("Hotel Rivoli Garden")
        assertEquals(View.VISIBLE, view<View>(R.id.placeLayout).visibility)
        assertEquals("Hotel Rivoli Garden", view<TextView>(R.id.placeNameTextView).text.toString())

        view<View>(R.id.placeLayout).performClick()
        // Builds the details screen from the intent the card's click started.
        val place = Robolectric.buildActivity(PlaceActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertTrue(place.supportFragmentManager.findFragmentById(R.id.place_fragment) is PlaceDetailsFragment)
        // The details load asynchronously; the rating appearing is taken as the sign that all
        // fields are filled.
        await { place.findViewById<TextView>(ViewIds.ratingTextView).text.toString() == "4.5" }
        assertEquals("Hotel Rivoli Garden", place.findViewById<TextView>(ViewIds.nameTextView).text.toString())
        assertEquals("12 Rue de Rivoli", place.findViewById<TextView>(ViewIds.addressTextView).text.toString())
    }

    @Test
    fun directionsDrawRoute() {
        start()
        tap("Gare de Lyon Hall 1")
        view<View>(R.id.placeDirectionsIcon).performClick()
        await { map.polylines.isNotEmpty() }
        val route = map.polylines[0].points
        // The route starts at the device's fix and ends at the longitude checked below, within
        // 1e-5 degrees.
        assertEquals(48.8566, route.first().latitude, 1e-5)
        assertEquals(2.3744, route.last().longitude, 1e-5)
    }

    @Test
    fun favouriteToggleAddsThenRemoves() {
        start()
        tap("Cafe Saint-Germain")
        val button = view<ImageView>(R.id.placeFavoriteButton)
        button.performClick()
        // The tapped place is stored under the id "fr-3".
        await { favoriteIds() == listOf("fr-3") }
        // The icon change is checked on its own, because the database write and the UI update can
        // finish at different times.
        await { shadowOf(button.drawable).createdFromResId == R.drawable.ic_favorite_active_outline }
        button.performClick()
        await { favoriteIds().isEmpty() }
    }

    /** A database file written under the declared schema version (9), opened as AppDatabase opens it, keeps its favorites. */
    @Test
    fun favoritesStoredUnderTheDeclaredSchemaVersionAreKept() {
        // Each call opens a new Room instance on the file "kept", which is separate from the app's
        // database. The destructive fallback would drop every table if Room found it needed a
        // migration.
        fun open() = Room.databaseBuilder(app, AppDatabase::class.java, "kept").fallbackToDestructiveMigration().build()
        open().run { openHelper.writableDatabase.execSQL("INSERT INTO Favorite (id, type, lat, lng) VALUES ('fr-3', 'wifi', 48.85, 2.33)"); close() }
        // Writes the file's user_version as 9 directly. The favorite surviving the reopen shows
        // that 9 needs no migration, so the tables were kept.
        SQLiteDatabase.openDatabase(app.getDatabasePath("kept").path, null, 0).use { it.version = 9 }
        open().run { assertEquals(listOf("fr-3"), favoriteIds(this)); close() }
    }

    @Test
    fun nearbyCardListsNearestFirst() {
        start()
        view<View>(R.id.nearbyPlacesCard).performClick()
        idle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.mainFragment) is NearbyPlacesFragment)
        // The four rows come sorted by distance from the fix in central Paris.
        await { list(ViewIds.placesRecyclerView).childCount == 4 }
        assertEquals(listOf("Cafe Saint-Germain", "Hotel Rivoli Garden", "Gare de Lyon Hall 1", "Paris North Airport Lounge"),
            rows(list(ViewIds.placesRecyclerView)))
    }

    /** A first fix that arrives while Travel shows brings no map card; back on the map, both show. */
    @Test @Config(shadows = [ShadowGifMovie::class])
    fun firstFixOnTravelShowsNoMapCardsUntilMapReturns() {
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // Clears the fix set in locate, so the activity starts without a location.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, null)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = view<LinearLayout>(R.id.navigationBar)
        val cards = listOf(view<View>(R.id.nearbyPlacesCard), view<View>(R.id.myLocationCard))
        // A card counts as on screen only if it is shown and not slid aside, that is, its
        // translationX is zero.
        fun onScreen() = cards.filter { it.isShown && it.translationX == 0f }
        // Child 1 of the navigation bar is the Travel tab.
        tabs.getChildAt(1).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // Delivers the fix to the listeners while Travel is still the tab on screen.
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.8566; longitude = 2.3522; time = System.currentTimeMillis() })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(main.currentLocation != null)
        assertEquals(emptyList<View>(), onScreen())

        // Child 0 of the navigation bar brings the map tab back.
        tabs.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(cards, onScreen())
    }

    @Test
    fun offlineTabListsStoredHotspotsWithin10Km() {
        // Fetches the FR hotspots synchronously from the stub server, so the database can be
        // filled before the activity starts.
        val stored = NetworkClient.main.getCountryPoints("FR").execute().body()!!
        // The insert runs on another thread and is joined, because Room refuses database work on
        // the main thread.
        Thread { AppDatabase.getInstance(app).accessPointDao().insertAll(stored) }.apply { start(); join() }
        // With no active network, the activity opens the offline list instead.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        await { main.supportFragmentManager.findFragmentById(R.id.mainFragment) is NearbyPlacesOfflineFragment }
        await { list(ViewIds.placesRecyclerView).childCount == 3 }
        // Only three of the four hotspots lie within 10 km, so "Paris North Airport Lounge" is
        // absent.
        assertEquals(listOf("Cafe Saint-Germain", "Hotel Rivoli Garden", "Gare de Lyon Hall 1"), rows(list(ViewIds.placesRecyclerView)))
    }
}
