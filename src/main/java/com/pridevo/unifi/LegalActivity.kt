/*
 * Shows the legal text with an up button and tappable links, plus a button that opens the Google
 * Maps terms page. It logs a screen view, and a click event each time the button is used.
 */
package com.pridevo.unifi

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.pridevo.unifi.utils.DeviceUtils
import com.pridevo.unifi.utils.FontUtils
import com.pridevo.unifi.utils.LinkOpener
import kotlinx.android.synthetic.main.activity_legal.*

class LegalActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Tablets may rotate freely; other devices keep whatever orientation is already requested.
        if (DeviceUtils.isTablet(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Lets the layout extend behind the status bar while keeping stable insets.
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_legal)
        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            FontUtils.changeFontTypeAndSizeInViewGroup(toolbar, 2, R.dimen.text_x_large)
        }

        // Without a LinkMovementMethod, links in the text would be drawn but would not respond to
        // taps.
        legalTextView.movementMethod = LinkMovementMethod.getInstance()
        legalUrlButton.setOnClickListener {
            LinkOpener.openLink(this, "https://developers.google.com/maps/terms")
            AnalyticsTracker.trackEvent("Open TOS Link", "Legal")
        }

        AnalyticsTracker.track("Legal")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The up arrow acts like back and returns to the previous screen.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
