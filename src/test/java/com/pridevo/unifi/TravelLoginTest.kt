/*
 * Robolectric tests of the travel login form, the account screen's pause and logout, and the speed
 * test, against a StubServer on port 8089 that serves the web API, the activation and the
 * downloads. The class setup also makes Retrofit deliver responses on the main looper, which
 * `await` drains, so login results reach the fragments as they would on a device. `login` opens
 * the Travel tab with no saved account, fills in the form and taps Login; the tests then wait for
 * the fragment swap or the error toast. The speed-test tests share `speedTestView`, which saves an
 * account first, and `startSpeedTest`, which confirms the warning shown when not on Wi-Fi.
 */
package com.pridevo.unifi

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.network.AppServices
import com.pridevo.unifi.fragments.LoginFragment
import com.pridevo.unifi.fragments.SpeedTestFragment
import com.pridevo.unifi.fragments.TravelFragment
import com.pridevo.unifi.preferences.AppPreferences
import com.pridevo.unifi.service.ConnectionService
import org.junit.AfterClass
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stub.StubServer

/** The travel login (against the stand-in web API and activation server), the account screen, the speed test. */
@RunWith(RobolectricTestRunner::class)
class TravelLoginTest {
    companion object {
        private lateinit var server: StubServer

        @JvmStatic @BeforeClass
        fun startStub() {
            server = StubServer().start(8089)
            // On a device Retrofit answers on the main thread; on the JVM it picks its plain platform
            // (answers on OkHttp's thread), so it is made to pick its Android one, OkHttp keeping its own.
            okhttp3.internal.platform.Platform.get()
            val vm = System.getProperty("java.vm.name")
            // Retrofit.Builder() is constructed while the property reads Dalvik, so its platform
            // detection chooses Android; the real value is put back right after.
            System.setProperty("java.vm.name", "Dalvik")
            retrofit2.Retrofit.Builder()
            System.setProperty("java.vm.name", vm)
        }

        @JvmStatic @AfterClass
        fun stopStub() {
            server.stop()
        }
    }

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun introSeen() {
        AppPreferences.setLanguage(app, "en_US")
        AppPreferences.setIntroShown(app, true)
    }

    private fun await(done: () -> Boolean) {
        // Up to 1200 rounds, 25 ms apart (about 30 s), idling the main looper first in each round.
        repeat(1200) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(25) }
        throw AssertionError("timed out")
    }

    /** The Travel tab (1) with the login form filled in (terms checked) and Login tapped. */
    private fun login(email: String, tap: Boolean = true): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("selected_tab", 1)).setup().get()
        // No account is saved yet, so the Travel tab must show the login form.
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.mainFragment) is LoginFragment)
        main.findViewById<EditText>(R.id.emailInput).setText(email)
        main.findViewById<EditText>(R.id.passwordInput).setText("travel123")
        main.findViewById<CheckBox>(R.id.termsCheckBox).isChecked = true
        // The click goes to the container, which carries the listener and the enabled state
        // checked in emptyEmailKeepsLoginDisabled.
        if (tap) main.findViewById<View>(R.id.loginButtonContainer).performClick()
        return main
    }

    @Test
    fun knownAccountActivatesAndShowsTravel() {
        val main = login("traveler@mail.example")
        // Waits for the server's answer to replace the login form with TravelFragment.
        await { main.supportFragmentManager.findFragmentById(R.id.mainFragment) is TravelFragment }
        assertEquals("traveler@mail.example", AppPreferences.getTravelUsername(app))
        // A successful login also starts ConnectionService.
        assertEquals(ConnectionService::class.java.name, shadowOf(main).nextStartedService.component!!.className)
    }

    @Test
    fun unknownAccountShowsErrorAndSavesNothing() {
        val main = login("nobody@mail.example")
        // The invalid-credentials toast is the failure signal; the username must stay unsaved and
        // the form must stay shown.
        await { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.login_invalid_credentials), ShadowToast.getTextOfLatestToast())
        assertNull(AppPreferences.getTravelUsername(app))
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.mainFragment) is LoginFragment)
    }

    @Test
    fun emptyEmailKeepsLoginDisabled() {
        val main = login("", tap = false)
        // An empty email keeps Login disabled even though the password is set and the terms are
        // checked.
        assertFalse(main.findViewById<View>(R.id.loginButtonContainer).isEnabled)
    }

    @Test
    fun pauseThenResumeSwitchesSdkOffAndOnAndLogoutForgetsAccount() {
        AppPreferences.setTravelUsername(app, "traveler@mail.example")
        val account = Robolectric.buildActivity(TravelAccountActivity::class.java).setup().get()
        val pause = account.findViewById<Button>(R.id.suspendButton)

        // The first tap suspends the SDK, stops ConnectionService and relabels the button as
        // Resume.
        pause.performClick()
        assertTrue(AppServices.isSuspended())
        assertEquals(ConnectionService::class.java.name, shadowOf(account).nextStoppedService.component!!.className)
        assertEquals(app.getString(R.string.settings_suspend_resume), pause.text.toString())

        // A second tap on the same button resumes the SDK and starts the service again.
        pause.performClick()
        assertFalse(AppServices.isSuspended())
        assertEquals(ConnectionService::class.java.name, shadowOf(account).nextStartedService.component!!.className)

        account.findViewById<View>(R.id.logoutButton).performClick()
        // Logout removes the saved username.
        assertNull(AppPreferences.getTravelUsername(app))
    }

    /** The Travel tab's speed-test screen of a signed-in account. */
    private fun speedTestView(): View {
        AppPreferences.setTravelUsername(app, "traveler@mail.example")
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("selected_tab", 1)).setup().get()
        val travel = main.supportFragmentManager.findFragmentById(R.id.mainFragment) as TravelFragment
        // The speed test is a child fragment of TravelFragment and may attach after setup, so this
        // waits until it has a view.
        await { travel.childFragmentManager.fragments.any { it is SpeedTestFragment && it.view != null } }
        return travel.childFragmentManager.fragments.first { it is SpeedTestFragment }.requireView()
    }

    /** Taps Start; not on Wi-Fi: the warning, then Proceed. */
    private fun startSpeedTest(view: View) {
        view.findViewById<View>(R.id.actionButtonContainer).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs what the confirmation posted, so the test is already running when the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun speedTestShowsItsResults() {
        val view = speedTestView()
        startSpeedTest(view)
        val button = view.findViewById<TextView>(R.id.actionButton)
        // While running, the button reads Stop; it reads Start again once the test ends.
        assertEquals(app.getString(R.string.speed_test_stop), button.text.toString())

        await { button.text.toString() == app.getString(R.string.speed_test_start) }
        for (id in intArrayOf(R.id.downloadButton, R.id.uploadTextView, R.id.latencyTextView)) {
            assertTrue(view.findViewById<TextView>(id).text.toString().toDouble() > 0)
        }
        // localhost grades EXCELLENT: all four quality labels light up
        val labels = view.findViewById<LinearLayout>(R.id.resultLabelContainer)
        val active = ContextCompat.getColor(app, R.color.speed_test_active_label)
        // All four labels must use the active colour; a single dimmed label fails the list
        // comparison.
        assertEquals(listOf(true, true, true, true), (0 until 4).map { (labels.getChildAt(it) as TextView).currentTextColor == active })
    }

    @Test
    fun speedTestStoppedDuringDownloadRunsAgainToAGrade() {
        val view = speedTestView()
        // Counts the .bin download requests the server has recorded, so the run's first download
        // shows up as a rise above `before`.
        val downloads = { server.requests().count { it.path().endsWith(".bin") } }
        val before = downloads()
        startSpeedTest(view)
        // one main-thread task at a time: Stop as soon as the downloads have begun, their results still queued
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 30000
        // runOneTask runs a single main-thread task, so the loop stops right after the first
        // download request while its results are still queued; it sleeps when nothing is queued
        // and gives up after 30 s.
        while (downloads() == before && System.currentTimeMillis() < end) { if (looper.isIdle) Thread.sleep(5) else looper.runOneTask() }
        // Stop is tapped while those download results are still pending.
        view.findViewById<View>(R.id.actionButtonContainer).performClick()
        // About half a second of idling lets the stale results arrive after the stop.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }

        // The second run must still end with a grade, despite the results left over from the
        // stopped one.
        startSpeedTest(view)
        val button = view.findViewById<TextView>(R.id.actionButton)
        await { button.text.toString() == app.getString(R.string.speed_test_start) }
        // any grade lights the first quality label (E-mail)
        val email = (view.findViewById<LinearLayout>(R.id.resultLabelContainer).getChildAt(0) as TextView).currentTextColor
        assertEquals(ContextCompat.getColor(app, R.color.speed_test_active_label), email)
    }
}
