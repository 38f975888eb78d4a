/*
 * Opens a WebView on the captcha URL of the current Wi-Fi network, but only when that network's
 * SSID matches the "network_id" extra of the launching intent; otherwise the screen finishes at
 * once. The network captured in onCreate is kept for the screen's life, so pressing back
 * disconnects it if it is still the active one. The close broadcast receiver is registered at the
 * end of onCreate and unregistered in onDestroy.
 */
package com.pridevo.unifi;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.network.AppServices;
import app.autoconnect.Network2;
import app.autoconnect.WifiNetwork;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Shows the captcha page of the Wi-Fi network active when the screen opens, and closes itself when
 * a "com.pridevo.unifi.close_captcha" local broadcast arrives.
 */
public class CaptchaActivity extends AppCompatActivity {
    /**
     * Set in onCreate only when the active network is a WifiNetwork; it stays null otherwise,
     * which makes onCreate finish.
     */
    private WifiNetwork captiveNetwork;
    private BroadcastReceiver connectionReceiver;

    // Leaves the captive network if it is still the active one.
    private void disconnectCaptiveNetwork() {
        try {
            Network2 activeNetwork = AppServices.getConnectionManager().getActiveNetwork();
            // Comparing against the network captured at start keeps a back press from
            // disconnecting some other network the device has since moved to.
            if (this.captiveNetwork.equals(activeNetwork)) {
                AppServices.getConnectionManager().disconnect(this.captiveNetwork);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void onBackPressed() {
        // Disconnecting runs before the default back handling, which finishes the screen.
        disconnectCaptiveNetwork();
        super.onBackPressed();
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        try {
            Network2 activeNetwork = AppServices.getConnectionManager().getActiveNetwork();
            // Only a Wi-Fi network is kept; null or any other kind leaves captiveNetwork null.
            // Exceptions from the lookup are recorded, not thrown.
            if (!(activeNetwork == null || !(activeNetwork instanceof WifiNetwork))) {
                this.captiveNetwork = (WifiNetwork) activeNetwork;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // If the "network_id" extra is absent or names another SSID, equals returns false and the
        // screen closes before any page is built.
        if (this.captiveNetwork == null || !this.captiveNetwork.getSsid().equals(getIntent().getStringExtra("network_id"))) {
            finish();
            return;
        }
        WebView webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        webView.loadUrl(this.captiveNetwork.getCaptchaUrl());
        setContentView(webView);
        // Registered only after the page is set up, so the early finish path never registers it.
        this.connectionReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                CaptchaActivity.this.finish();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(this.connectionReceiver, new IntentFilter("com.pridevo.unifi.close_captcha"));
    }

    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.connectionReceiver);
        super.onDestroy();
    }
}
