/*
 * Robolectric tests of the launcher, the main screen's language, the FAQ screens, the mandatory
 * update check and account suspension, run against a StubServer on port 8089 that the companion
 * starts once for the whole class. The /api/versions handler reads the mutable `newest` on each
 * request, so a test changes what the server lists just by assigning it. Such a test must set it
 * back to 250 in a finally block, because the server and the app's static checkers outlive the
 * test. `idle` and `await` pump the paused main looper so that results posted from background
 * threads reach the screens and LiveData before the assertions run.
 */
package com.pridevo.unifi

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import app.network.AppServices
import com.pridevo.unifi.preferences.AppPreferences
import com.pridevo.unifi.travel.AccountSuspensionChecker
import com.pridevo.unifi.version.VersionChecker
import com.pridevo.unifi.version.VersionInfo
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
import stub.StubServer
import java.util.Locale

/** The start screens and settings, against the stand-in server on this machine. */
@RunWith(RobolectricTestRunner::class)
class StartScreensTest {
    companion object {
        private lateinit var server: StubServer

        /** The app's web API setting (unifi.server) points at 127.0.0.1:8089 by default. */
        @JvmStatic @BeforeClass
        fun startStub() {
            server = StubServer().start(8089)
            // The lambda builds the reply per request: one mandatory Android version whose
            // buildNumber is the current `newest`. With 250 it equals the installed build and no
            // update is due; with 251 it is newer.
            server.handle("/api/versions") { StubServer.json(it, 200,
                mapOf("Android" to mapOf("versions" to listOf(mapOf("buildNumber" to newest, "mandatory" to true))))) }
        }

        /** The newest version the stand-in lists; 250 is the installed one. */
        private var newest = 250

        @JvmStatic @AfterClass
        fun stopStub() {
            server.stop()
        }
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Resets the launcher-shown flag in the app's preferences before every test, so one test's
     * launch does not change how the next one starts.
     */
    @Before
    fun newProcess() = AppPreferences.setLauncherShown(false)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls up to 200 times, 25 ms apart (about 5 s), idling the main looper first in each round
     * so posted callbacks run before `done` is checked; throws once the budget runs out.
     */
    private fun await(done: () -> Boolean) {
        repeat(200) { idle(); if (done()) return; Thread.sleep(25) }
        throw AssertionError("timed out")
    }

    private fun launch(): LauncherActivity {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // The completion listener captured by the VideoView shadow is called by hand, and idle()
        // then runs whatever the launcher posts in response.
        shadowOf(launcher.findViewById<VideoView>(R.id.videoView)).onCompletionListener.onCompletion(null) // the intro ends
        idle()
        return launcher
    }

    /** The first start (language picker) is AppStartTest's. */
    @Test
    fun secondStartGoesStraightToMain() {
        // A saved language makes the launcher skip the picker and start MainActivity directly.
        AppPreferences.setLanguage(app, "en_US")
        val launcher = launch()
        assertEquals(MainActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
    }

    @Test
    fun pickingLanguageAppliesItsLocale() {
        val launcher = launch()
        // getChildAt counts laid-out rows from the top, so 2 is the third row, which the
        // assertions below expect to be hr_HR.
        launcher.findViewById<RecyclerView>(R.id.languageListView).getChildAt(2).performClick()
        launcher.findViewById<View>(R.id.confirmButton).performClick()

        // Building MainActivity from the intent the launcher started carries its extras over, as a
        // real start would.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        // Both the activity's resource configuration and the JVM default locale must have switched
        // to the picked language.
        assertEquals("hr_HR", main.resources.configuration.locales[0].toString())
        assertEquals("hr_HR", Locale.getDefault().toString())
    }

    @Test
    fun pickedLanguageShowsItsTextsOnMain() {
        val launcher = launch()
        launcher.findViewById<RecyclerView>(R.id.languageListView).getChildAt(1).performClick() // Crnogorski: sr_ME, Latin script
        launcher.findViewById<View>(R.id.confirmButton).performClick()

        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        // Child 3 of the navigation bar is taken as the settings tab; the cast throws if that
        // child is not a TextView.
        val settingsTab = main.findViewById<LinearLayout>(R.id.navigationBar).getChildAt(3) as TextView
        assertEquals("Podešavanja", settingsTab.text.toString())
    }

    @Test
    fun faqListOpensAnswer() {
        val list = Robolectric.buildActivity(FaqListActivity::class.java).setup().get()
        list.findViewById<LinearLayout>(R.id.qaContainer).getChildAt(1).performClick()

        val item = Robolectric.buildActivity(FaqItemActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        // The question and answer arrays are parallel, so index 1 of each belongs to the tapped
        // second row.
        assertEquals(app.resources.getStringArray(R.array.faq_questions)[1],
            item.findViewById<TextView>(R.id.questionTextView).text.toString())
        assertEquals(app.resources.getStringArray(R.array.faq_answers)[1],
            item.findViewById<TextView>(R.id.answerTextView).text.toString())
    }

    /** The check runs at the start and again on each resume 10 s later; a shown dialog is not stacked upon. */
    @Test
    fun onlyNewerVersionShowsOneMandatoryUpdateDialog() {
        AppPreferences.setLanguage(app, "en_US")
        var posts = 0
        // Each post to the version LiveData bumps `posts`; resumeAfter10s waits on it to know that
        // a check has finished.
        val counter = Observer<VersionInfo> { posts++ }
        VersionChecker.getNewVersionLiveData().observeForever(counter)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val updateDialogs = { ShadowDialog.getShownDialogs().filter { it.isShowing &&
            it.findViewById<TextView>(android.R.id.message)?.text == app.getString(R.string.update_app_dialogue_message) } }
        // Clearing the private static lastCheckTime by reflection makes the next resume run a
        // check instead of skipping it inside the 10 s window; pause().resume() then triggers that
        // check.
        val resumeAfter10s = {
            VersionChecker::class.java.getDeclaredField("lastCheckTime").apply { isAccessible = true }.set(null, null)
            val before = posts
            main.pause().resume()
            await { posts > before }
        }
        try {
            resumeAfter10s()
            // With newest at 250 the listed build equals the installed one, so no update dialog
            // shows.
            assertEquals(0, updateDialogs().size)
            newest = 251
            resumeAfter10s()
            // Both checks see 251, yet single() requires exactly one update dialog, proving the
            // second check does not stack another one.
            resumeAfter10s()
            val dialog = updateDialogs().single() as AlertDialog
            assertFalse(shadowOf(dialog).isCancelable)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // `package` is in backticks because it is a Kotlin keyword; the started intent must
            // target the store app's package.
            assertEquals("com.android.vending", shadowOf(main.get()).nextStartedActivity.`package`)
        } finally {
            // Restored in finally so that a failed assertion does not leave later tests seeing
            // build 251 or a leftover observer.
            newest = 250
            VersionChecker.getNewVersionLiveData().removeObserver(counter)
        }
    }

    /** Without the store app, the update button neither crashes nor closes the mandatory dialog. */
    @Test
    fun updateWithoutStoreAppKeepsMandatoryDialog() {
        AppPreferences.setLanguage(app, "en_US")
        newest = 251
        try {
            VersionChecker::class.java.getDeclaredField("lastCheckTime").apply { isAccessible = true }.set(null, null)
            Robolectric.buildActivity(MainActivity::class.java).setup()
            val message = app.getString(R.string.update_app_dialogue_message)
            var dialog: AlertDialog? = null
            // lastOrNull takes the most recent matching dialog and yields null until one shows, so
            // the wait keeps polling until then.
            await { dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing &&
                it.findViewById<TextView>(android.R.id.message)?.text == message } as AlertDialog?; dialog != null }
            // With checkActivities(true), Robolectric throws ActivityNotFoundException for an
            // intent that no activity resolves, as on a device without the store app.
            shadowOf(app).checkActivities(true)
            dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            assertTrue(dialog!!.isShowing)
        } finally {
            // Posting VersionInfo(false) as well replaces the retained update value, so later
            // observers in this JVM do not show the dialog again.
            newest = 250
            (VersionChecker.getNewVersionLiveData() as MutableLiveData).value = VersionInfo(false)
        }
    }

    @Test
    fun suspendedAccountIsClearedAndSdkSuspended() {
        AppPreferences.setTravelUsername(app, "suspended@mail.example")
        // perform works asynchronously; the wait below polls until AppServices reports the SDK as
        // suspended.
        AccountSuspensionChecker.perform(app)
        try {
            await { AppServices.isSuspended() }
            assertNull(AppPreferences.getTravelUsername(app))
            // Compared with true because the LiveData holds a nullable Boolean, so a null value
            // fails here as well.
            assertEquals(true, AccountSuspensionChecker.getAccountSuspendedLiveData().value)
        } finally {
            // Resumes the SDK even on failure, since AppServices is shared by every later test in
            // the JVM.
            AppServices.resume()
        }
    }
}
