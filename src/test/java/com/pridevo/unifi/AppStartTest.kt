package com.pridevo.unifi

import android.content.Intent
import android.os.Looper
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import app.network.AppServices
import app.preferences.ClientInitializer
import com.pridevo.unifi.fragments.LanguageFragment
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The application class and the launcher start as Android starts them. The SDK starts
 * once per class loader; a graphics mode no other test uses gives this test a class loader of its
 * own, so the SDK starts here with this test's application.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @Test
    fun applicationStartsSdkAndLauncherShowsFirstScreen() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is UnifiApplication)
        assertSame(app, AppServices.getApplicationContext())
        assertNotNull(AppServices.getConnectionManager())
        assertTrue(shadowOf(app).registeredReceivers.isNotEmpty())
        assertNotNull(ClientInitializer.getInstance()) // the client, on the start-up provision

        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val name = app.packageManager.queryIntentActivities(main, 0).first().activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(name) as Class<out AppCompatActivity>
        val launcher = Robolectric.buildActivity(cls, main.setClassName(app, name)).setup().get()
        shadowOf(launcher.findViewById<VideoView>(R.id.videoView)).onCompletionListener.onCompletion(null) // the intro ends
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(launcher.supportFragmentManager.findFragmentById(R.id.intro_fragment) is LanguageFragment)
    }
}
