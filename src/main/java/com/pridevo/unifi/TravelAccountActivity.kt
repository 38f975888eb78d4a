/*
 * Shows the travel account state. When the account is activated, it shows the username with a
 * logout button and a suspend/resume toggle; otherwise it shows a prompt to open the travel card.
 * Logout and the prompt both finish with RESULT_LOGOUT so the caller can react. The toggle
 * switches AppServices between suspended and running and starts or stops ConnectionService,
 * cancelling its alarm on suspend, with the button label following the new state.
 */
package com.pridevo.unifi

import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.network.AppServices
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.pridevo.unifi.preferences.AppPreferences
import com.pridevo.unifi.service.ConnectionService
import com.pridevo.unifi.utils.DeviceUtils
import com.pridevo.unifi.utils.FontUtils
import kotlinx.android.synthetic.main.activity_travel_account.*

class TravelAccountActivity : AppCompatActivity() {

    companion object {
        /**
         * Equal to RESULT_OK, so a caller cannot tell it apart from a plain success result.
         */
        const val RESULT_LOGOUT = Activity.RESULT_OK
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        if (DeviceUtils.isTablet(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_travel_account)
        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            FontUtils.changeFontTypeAndSizeInViewGroup(toolbar, 2, R.dimen.text_x_large)
        }
        // The container gets one child, chosen by activation state at creation; it is not rebuilt
        // if that state changes while the screen is open.
        accountInfoContainer.addView(createAccountView())

        AnalyticsTracker.track("Account info")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun createAccountView(): View {
        if (AppPreferences.isTravelActivated(this)) {
            val view: View = layoutInflater.inflate(R.layout.acc_info_activated, accountInfoContainer, false)
            view.findViewById<TextView>(R.id.emailTextView).text = AppPreferences.getTravelUsername(this)


            view.findViewById<View>(R.id.logoutButton).setOnClickListener {
                AppPreferences.setTravelUsername(this, null)
                setResult(RESULT_LOGOUT)
                finish()
                // The analytics event still fires after finish, because finish only schedules the
                // close.
                AnalyticsTracker.trackEvent("Change Account", "button_click")
            }

            bindSuspendButton(view)

            return view
        } else {
            val view: View = layoutInflater.inflate(R.layout.layout_not_connected, accountInfoContainer, false)
            view.findViewById<View>(R.id.openTravelCard).setOnClickListener {
                // Returns the same RESULT_LOGOUT as the logout button, so the caller handles both
                // cases alike.
                setResult(RESULT_LOGOUT)
                finish()
            }
            return view
        }
    }

    private fun bindSuspendButton(parent: View) {
        try {
            val suspendButton: Button = parent.findViewById(R.id.suspendButton)
            // The label names the action the button will take: resume while suspended, pause while
            // running.
            if (AppServices.isSuspended()) {
                suspendButton.setText(R.string.settings_suspend_resume)
            } else {
                suspendButton.setText(R.string.settings_suspend_pause)
            }
            suspendButton.setOnClickListener {
                try {
                    val serviceIntent = Intent(this, ConnectionService::class.java)
                    if (AppServices.isSuspended()) {
                        AppServices.resume()

                        suspendButton.setText(R.string.settings_suspend_pause)
                        // The service is started after resume, so ConnectionService runs with
                        // AppServices no longer suspended.
                        startService(serviceIntent)
                        AnalyticsTracker.trackEvent("resume", "Toggle iPass")
                    } else {
                        AppServices.suspend()

                        suspendButton.setText(R.string.settings_suspend_resume)
                        val am = getSystemService(ALARM_SERVICE) as AlarmManager
                        // The alarm is cancelled by matching the PendingIntent from
                        // ConnectionService.createPendingIntent, so that intent must equal the one
                        // the alarm was set with.
                        am.cancel(ConnectionService.createPendingIntent(this))
                        stopService(serviceIntent)
                        AnalyticsTracker.trackEvent("suspend", "Toggle iPass")
                    }

                } catch (e: java.lang.Exception) {
                    // Failures are only recorded. The label changes only after the resume or
                    // suspend call has returned.
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }

        } catch (e: java.lang.Exception) {
            // If reading the suspended state or binding the button throws, the whole suspend row
            // is hidden rather than shown with a wrong label.
            val suspendButtonContainer: View = parent.findViewById<View>(R.id.suspendButtonContainer)
            suspendButtonContainer.visibility = View.GONE

            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
}
