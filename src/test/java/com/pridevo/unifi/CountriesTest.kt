/*
 * Exercises MainActivity's Countries tab and CountryDownloadService against a StubServer on port
 * 8089, which is restarted for each test. Robolectric doesn't run services, so openTab creates the
 * service and routes the tab's bindService to its binder. Tests then take each start intent the
 * app queues and hand it to onStartCommand themselves. Results are read from three places: the
 * list's rows on screen, the AccessPoint table queried by SQL, and notification 111. await keeps
 * running the main looper while background work finishes on other threads.
 */
package com.pridevo.unifi

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pridevo.unifi.db.AppDatabase
import com.pridevo.unifi.preferences.AppPreferences
import com.pridevo.unifi.service.CountryDownloadService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowNetworkInfo
import stub.StubServer
import java.time.Duration
import java.util.concurrent.CountDownLatch

/**
 * The Countries tab (MainActivity tab 2) and CountryDownloadService against the stand-in
 * server. The test plays Android for the service: it binds the tab to the service and runs each
 * started intent on the service's worker.
 */
/* tall enough for every row of the list */
@Config(qualifiers = "h1000dp")
@RunWith(RobolectricTestRunner::class)
class CountriesTest {
    companion object {
        /** On a device Retrofit answers on the main thread; on the JVM it is made to pick its Android platform. */
        @JvmStatic @BeforeClass
        fun androidRetrofit() {
            // OkHttp's platform is fixed first under the real VM name. The name then reads
            // "Dalvik" only while Retrofit's Builder first loads, and is restored right after.
            okhttp3.internal.platform.Platform.get()
            val vm = System.getProperty("java.vm.name")
            System.setProperty("java.vm.name", "Dalvik")
            retrofit2.Retrofit.Builder()
            System.setProperty("java.vm.name", vm)
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer
    private lateinit var service: CountryDownloadService
    private lateinit var main: MainActivity
    /**
     * Each call to onStartCommand gets the next id, 1, 2, 3 and so on, as Android numbers a
     * service's starts.
     */
    private var startId = 0

    @Before
    fun openTab() {
        server = StubServer().start(8089)
        AppPreferences.setLanguage(app, "en_US")
        service = Robolectric.buildService(CountryDownloadService::class.java).create().get()
        // Any bindService for this component receives this instance's binder, so the tab talks to
        // the very service the tests drive.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, CountryDownloadService::class.java), service.onBind(null))
        main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("selected_tab", 2)).setup().get()
        // The list fills asynchronously, so no test may look for a row before this wait returns.
        await { countries().isNotEmpty() }
        // Drains every start queued so far; count() only forces the lazy sequence until
        // nextStartedService gives null. Afterwards, nextDownload sees only the starts that the
        // tests' own clicks cause.
        generateSequence { shadowOf(app).nextStartedService }.count()   // the binding's and the SDK's own
    }

    @After
    fun stop() = server.stop()

    private fun await(done: () -> Boolean) {
        // 400 rounds of 25 ms, about 10 seconds. The looper runs before each check, so results
        // posted to the main thread are visible to done.
        repeat(400) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(25) }
        throw AssertionError("timed out")
    }

    /**
     * Only the RecyclerView's laid-out children are returned, so a country whose row isn't on
     * screen can't be found.
     */
    private fun rows() = main.findViewById<RecyclerView>(R.id.countryList).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    /**
     * Rows without a name view are skipped instead of failing.
     */
    private fun countries() = rows().mapNotNull { it.findViewById<TextView>(R.id.nameTextView)?.text?.toString() }

    /**
     * first throws if no row on screen carries that name.
     */
    private fun action(name: String) =
        rows().first { it.findViewById<TextView>(R.id.nameTextView)?.text == name }.findViewById<TextView>(R.id.actionButton)

    /**
     * Counts rows straight from the table, without going through the app's DAO; use closes the
     * cursor.
     */
    private fun stored(countryId: String) = AppDatabase.getInstance(app).openHelper.readableDatabase
        .query("SELECT COUNT(*) FROM AccessPoint WHERE countryId = ?", arrayOf(countryId)).use { it.moveToFirst(); it.getInt(0) }

    /** The next start of CountryDownloadService (the SDK starts services of its own). */
    private fun nextDownload(): Intent? = generateSequence { shadowOf(app).nextStartedService }
        .firstOrNull { it.component?.className == CountryDownloadService::class.java.name }

    /** Runs the intent the app started on the service's worker, as Android does, and waits for the row to settle. */
    private fun runStartedJob(name: String) {
        // After the job runs, the row's action button showing again is taken as the sign that it
        // has finished.
        service.onStartCommand(nextDownload(), 0, ++startId)
        await { action(name).visibility == View.VISIBLE }
    }

    private fun notificationText() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(111)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test
    fun downloadUpdateAllAndRemove() {
        action("France").performClick()
        runStartedJob("France")
        // This count is kept to check that "Update all" restores exactly the same number of rows.
        val count = stored("FR")
        assertTrue(count > 0)
        assertEquals("Remove", action("France").text)
        assertEquals(app.getString(R.string.offline_download_notification_success_text), notificationText())

        // "Update all" deletes every stored hotspot and downloads the saved countries again
        main.findViewById<View>(R.id.updateAllButton).performClick()
        var again: Intent? = null
        await { again = nextDownload(); again != null }
        // The new download is queued but not run yet, so an empty table here shows the delete
        // happened on its own.
        assertEquals(0, stored("FR"))
        // Exactly one country has been downloaded so far, so the first start found is the one for
        // FR.
        assertEquals("FR", again!!.getStringExtra("country_id"))
        service.onStartCommand(again, 0, ++startId)
        await { stored("FR") == count }

        // The button now reads "Remove", so this second click deletes the stored country instead
        // of downloading it.
        action("France").performClick()
        runStartedJob("France")
        assertEquals(0, stored("FR"))
        assertFalse(AppPreferences.isCountrySaved(app, "FR"))
        assertEquals("Download", action("France").text)
    }

    @Test
    fun searchFiltersList() {
        main.findViewById<EditText>(R.id.searchInput).setText("ger")
        // Moves the main looper's clock 600 ms ahead, so tasks the text change posted with a delay
        // of up to that long come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        await { countries() == listOf("Germany") }
    }

    @Test
    fun failedDownloadStoresNothingAndFailedListOffersRetry() {
        // Only the next request to this path answers 500; later requests are served normally.
        server.failNext("/api/points/geo", 500)
        action("Germany").performClick()
        runStartedJob("Germany")
        assertEquals(0, stored("DE"))
        assertFalse(AppPreferences.isCountrySaved(app, "DE"))
        assertEquals("Download", action("Germany").text)
        assertEquals(app.getString(R.string.offline_download_notification_fail_text), notificationText())

        // The next continents request fails. Typing "a" is what sends it, and that failure makes
        // the error view with its retry control appear.
        server.failNext("/api/geo/continents", 500)
        main.findViewById<EditText>(R.id.searchInput).setText("a")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        await { main.findViewById<View>(R.id.error_retry) != null }
        main.findViewById<View>(R.id.error_retry).performClick()
        // The retry fetches the list again, and that request succeeds, so Canada returns and the
        // retry view goes away.
        await { countries().contains("Canada") }
        assertNull(main.findViewById<View>(R.id.error_retry))
    }

    @Test
    fun notificationCancelStopsDownload() {
        val answer = CountDownLatch(1)
        // The handler blocks until the latch opens, which keeps the download in flight while the
        // notification's cancel action is sent.
        server.handle("/api/points/geo") { answer.await(); StubServer.json(it, 200, emptyList<Any>()) }
        try {
            action("Netherlands").performClick()
            service.onStartCommand(nextDownload(), 0, ++startId)
            await { server.requests("/api/points/geo").isNotEmpty() }
            // The notification's first action is the cancel; send() fires its PendingIntent the
            // way a tap would.
            shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(111).actions[0].actionIntent.send()
            await { action("Netherlands").visibility == View.VISIBLE }
            assertEquals(0, stored("NL"))
            assertFalse(AppPreferences.isCountrySaved(app, "NL"))
        } finally {
            // Opens the latch even when an assertion fails, so the server thread stuck in the
            // handler can finish.
            answer.countDown()
        }
    }

    /** The first live fix on Wi-Fi downloads the country the web API names, without asking. */
    @Test
    fun firstFixOnWifiDownloadsItsCountry() {
        // Wi-Fi as the active network is a condition for the automatic download.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // A fix for which the stub server's geo answer names JP.
        main.onLocationChanged(Location("gps").apply { latitude = 35.68; longitude = 139.69 })
        var start: Intent? = null
        await { start = nextDownload(); start != null }
        assertEquals("JP", start!!.getStringExtra("country_id"))
        // The "initial" extra marks the download the app starts on its own, unlike one started
        // from a tap.
        assertTrue(start!!.getBooleanExtra("initial", false))
        service.onStartCommand(start, 0, ++startId)
        await { AppPreferences.isInitialCountryDownloaded(app) }
        assertTrue(stored("JP") > 0)
        assertTrue(AppPreferences.isCountrySaved(app, "JP"))
        // A download started this way posts no notification text.
        assertNull(notificationText())
    }
}
