package com.pridevo.unifi

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import com.fendatro.smartconnect.activation.Activation
import com.pridevo.unifi.preferences.AppPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.StubServer
import java.io.File
import java.util.zip.ZipInputStream

/**
 * Settings' "Report a problem" mails a zip of the SDK's JSON logs (files/jsonlog). A
 * class of its own, so the SDK (which keeps the first Application) holds this test's one.
 */
@RunWith(RobolectricTestRunner::class)
class ReportProblemTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer

    @Before
    fun start() {
        server = StubServer().start(8089)
    }

    @After
    fun stop() = server.stop()

    private fun await(done: () -> Boolean) {
        repeat(1200) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(25) }
        throw AssertionError("timed out")
    }

    @Test
    fun reportMailsZipOfSdkLogs() {
        // The SDK writes a JSON log record when an activation ends; one with a token never handed out fails.
        var ended = false
        Activation("{\"username\":\"traveler@mail.example\",\"token\":\"not-handed-out\"}").activate(object : Activation.ActivationListener {
            override fun onSuccess() { ended = true }
            override fun onPostProgress() {}
            override fun onFail(errCode: Int, msg: String?) { ended = true }
        })
        await { ended }

        AppPreferences.setLanguage(app, "en_US")
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("selected_tab", 3)).setup().get()
        await { main.findViewById<View>(R.id.reportTextView) != null }
        main.findViewById<View>(R.id.reportTextView).performClick()
        await { shadowOf(main).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }

        val mail = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("contact@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        val zip = mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("${app.packageName}.fileprovider", zip.authority)
        // the file behind the provider's "cache" root (the JVM does not let Robolectric open it through the provider)
        val entries = ZipInputStream(File(app.cacheDir, zip.path!!.removePrefix("/cache/")).inputStream()).use { z ->
            generateSequence { z.nextEntry }.associate { it.name to z.readBytes().decodeToString() }
        }
        assertTrue(entries["activation.log"]!!.contains("\"log\":\"FAIL\""))
    }
}
