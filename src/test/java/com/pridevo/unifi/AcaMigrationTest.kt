/*
 * Drives MainActivity's login tab with an email, a password and accepted terms against a
 * StubServer on port 8089. It then checks the migration event the app posts on its EventBus. The
 * subscription is made before the activity is built, so the event can't be posted before anyone
 * listens. After the click the test idles the main looper until an event arrives. It then checks
 * the answer's fields, the credential type kept in CredentialStore, and that the migrate path was
 * requested exactly once.
 */
package com.pridevo.unifi

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import app.connectivity.bus.EventBus
import app.connectivity.profile.CredentialStore
import app.core.model.CredentialType
import app.events.EventSubscriber
import app.network.AppServices
import com.pridevo.unifi.preferences.AppPreferences
import com.sollevel.aca.OMAcaMigrationRecordingEvent
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.StubServer
import java.util.concurrent.CopyOnWriteArrayList

/** The ACA migration of an account whose served profile enables ACA, from the travel login on. */
@RunWith(RobolectricTestRunner::class)
class AcaMigrationTest {
    companion object {
        private lateinit var server: StubServer

        @JvmStatic @BeforeClass
        fun startStub() {
            // One server serves the whole class. Its request log is never reset between tests, so
            // the count checked at the end covers every request the class made.
            server = StubServer().start(8089)
            // Retrofit answers on the main thread, as on a phone (see TravelLoginTest)
            okhttp3.internal.platform.Platform.get()
            // OkHttp's platform is settled first, under the real VM name. The name then reads
            // "Dalvik" only while Retrofit's Builder class first loads, so Retrofit takes its
            // Android platform and answers on the main thread. The real name is put back at once.
            val vm = System.getProperty("java.vm.name")
            System.setProperty("java.vm.name", "Dalvik")
            retrofit2.Retrofit.Builder()
            System.setProperty("java.vm.name", vm)
        }

        @JvmStatic @AfterClass
        fun stopStub() = server.stop()
    }

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun loginOfAnAcaAccountRecordsTheMigrationAnswer() {
        AppPreferences.setLanguage(app, "en_US")
        AppPreferences.setIntroShown(app, true)
        // A copy-on-write list, so the wait loop can read it safely while the subscriber adds to
        // it from whatever thread the bus delivers on.
        val recorded = CopyOnWriteArrayList<OMAcaMigrationRecordingEvent>()
        EventBus.getInstance().subscribe(OMAcaMigrationRecordingEvent::class.java,
            object : EventSubscriber<OMAcaMigrationRecordingEvent>() {
                override fun onEvent(event: OMAcaMigrationRecordingEvent) { recorded.add(event) }
            })
        // The extra "selected_tab" = 1 opens the tab that holds the login fields.
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("selected_tab", 1)).setup().get()
        main.findViewById<EditText>(R.id.emailInput).setText("migrant@mail.example")
        main.findViewById<EditText>(R.id.passwordInput).setText("travel123")
        main.findViewById<CheckBox>(R.id.termsCheckBox).isChecked = true
        main.findViewById<View>(R.id.loginButtonContainer).performClick()
        // Up to 1200 rounds of 25 ms, about 30 seconds. Each round runs the main looper's queued
        // tasks, which is where the Retrofit callbacks land. Once an event is recorded, the
        // remaining rounds do nothing.
        repeat(1200) { if (recorded.isEmpty()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) } }

        val answer = recorded[0].requestData.responseFields
        assertEquals("200", answer.httpResponseCode)
        assertEquals("Success", answer.acaMigrationResponseCode)
        assertEquals("migrant@mail.example", answer.username)
        // The credential type read back from the store shows that the migration result was saved,
        // not only posted.
        assertEquals(CredentialType.ACA_MIGRATED, CredentialStore.getInstance(AppServices.getApplicationContext()).credType)
        assertEquals(1, server.requests("/aca/migrate").size)
    }
}
