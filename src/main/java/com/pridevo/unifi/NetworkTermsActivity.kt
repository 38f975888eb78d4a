/*
 * Shows the terms message of the connected Wi-Fi network and passes the user's accept or decline
 * to the connection manager. onCreate loads the active network first and closes at once unless it
 * is a WifiNetwork whose ssid matches the network_id extra. Declining or pressing back also
 * disconnects that network if it is still the active one.
 */
package com.pridevo.unifi

import android.os.Bundle
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import app.autoconnect.WifiNetwork
import app.network.AppServices
import app.network.ConnectionException
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.android.synthetic.main.activity_network_terms.*

class NetworkTermsActivity : AppCompatActivity() {

    // Stays null when there is no active network, when it is not Wi-Fi, or when reading it failed;
    // onCreate finishes before any use in that case.
    private var network: WifiNetwork? = null

    private fun loadActiveNetwork() {
        try {
            val activeNetwork = AppServices.getConnectionManager().activeNetwork
            if (activeNetwork is WifiNetwork) {
                network = activeNetwork
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    // True when there is no active network or it is not the one this screen was opened for
    private fun isRequestedNetwork(): Boolean {
        return network == null || network!!.ssid != intent.getStringExtra("network_id")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadActiveNetwork()
        if (isRequestedNetwork()) {
            finish()
            return
        }

        setContentView(R.layout.activity_network_terms)

        // Not null here because onCreate returned early otherwise; an empty message falls back to
        // the default text.
        val tncMessage = network!!.tncMessage
        termsTextView.text = if (TextUtils.isEmpty(tncMessage))
            getString(R.string.terms_message_default)
        else
            tncMessage

        acceptButton.setOnClickListener { acceptTerms() }
        declineButton.setOnClickListener {
            declineTerms()
            // Runs after declineTerms, so the disconnect is still attempted when recording the
            // decline failed and the screen stayed open.
            disconnectActiveNetwork()
        }
    }

    override fun onBackPressed() {
        disconnectActiveNetwork()
        super.onBackPressed()
    }

    private fun acceptTerms() {
        try {
            AppServices.getConnectionManager().setTncAccepted(true)
            // finish is only reached when the call succeeds; after a ConnectionException the
            // screen stays open.
            finish()
        } catch (e: ConnectionException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    private fun declineTerms() {
        try {
            AppServices.getConnectionManager().setTncAccepted(false)
            finish()
        } catch (e: ConnectionException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    private fun disconnectActiveNetwork() {
        try {
            val activeNetwork = AppServices.getConnectionManager().activeNetwork
            // Disconnects only when the network shown here is still the active one, so a network
            // the device has switched to in the meantime is left alone.
            if (network == activeNetwork) {
                AppServices.getConnectionManager().disconnect(network)
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
}
