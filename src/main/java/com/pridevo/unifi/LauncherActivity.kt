/*
 * Plays an intro video once, then sends the user to MainActivity or, when no language is stored
 * yet, shows LanguageFragment in this activity. onCreate chooses the path from
 * AppPreferences.isLauncherShown. The player's error and completion listeners and onResume all
 * lead to navigateToNextScreen, which sets that flag so later launches skip the video.
 */
package com.pridevo.unifi

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.pridevo.unifi.fragments.LanguageFragment
import com.pridevo.unifi.preferences.AppPreferences
import kotlinx.android.synthetic.main.activity_launcher.*

class LauncherActivity : AppCompatActivity() {

    // Set once the player reports it is prepared, so onResume can tell a stopped video from one
    // that never loaded.
    private var videoPrepared = false

    override fun onCreate(savedInstanceState: Bundle?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_launcher)

        if (AppPreferences.isLauncherShown) {
            navigateToNextScreen()
            // On later launches the video is skipped and no transition animation runs, so the
            // hand-off is instant.
            overridePendingTransition(0, 0)
        } else {
            playIntroVideo()
        }

    }

    override fun onResume() {
        super.onResume()
        // Covers a return to this screen after the video stopped while the activity was paused, so
        // the user is not left on an idle player.
        if (videoPrepared && !videoView.isPlaying) {
            navigateToNextScreen()
        }
    }

    private fun playIntroVideo() {
        val videoPath = "android.resource://" + packageName + "/" + R.raw.intro
        try {
            videoView.setVideoURI(Uri.parse(videoPath))
            // Kept invisible at first; the prepared listener makes it visible 400 ms after
            // preparation.
            videoView.alpha = 0.0f
            videoView.seekTo(0)
            videoView.start()

            videoView.setOnPreparedListener {
                videoPrepared = true
                videoView.postDelayed({ videoView.alpha = 1.0f }, 400)
            }

            videoView.setOnErrorListener { _, _, _ ->
                navigateToNextScreen()
                // Returning true marks the error as handled, so the view shows no error dialog and
                // does not also call the completion listener.
                true
            }

            videoView.setOnCompletionListener { mp -> navigateToNextScreen() }
        } catch (ignored: Exception) {
            navigateToNextScreen()
            FirebaseCrashlytics.getInstance().recordException(ignored)
        }


    }

    private fun navigateToNextScreen() {
        AppPreferences.setLauncherShown(true)
        if (AppPreferences.getLanguage(this) != null) {
            finish()
            startActivity(Intent(this, MainActivity::class.java))
        } else {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.intro_fragment, LanguageFragment())
            // Allowing state loss lets this run from player callbacks even after the activity
            // state has been saved.
            transaction.commitAllowingStateLoss()
        }
    }


}
