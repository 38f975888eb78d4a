/*
 * Long-running started service that turns events from the shared ConnectionManager into
 * notifications. On creation it schedules an hourly inexact alarm that starts this same service,
 * then registers two listeners. One posts notification 1 when an iPass Wi-Fi network connects. The
 * other maps status codes to showing or cancelling notifications 2 and 3, and to a local
 * broadcast. Both listeners are removed in onDestroy, and START_STICKY asks the system to recreate
 * the service if its process is killed.
 */
package com.pridevo.unifi.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.network.AppServices;
import app.autoconnect.ConnectionManager;
import app.autoconnect.Network2;
import app.autoconnect.WifiNetwork;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pridevo.unifi.CaptchaActivity;
import com.pridevo.unifi.MainActivity;
import com.pridevo.unifi.NetworkTermsActivity;
import com.pridevo.unifi.R;

public class ConnectionService extends Service {

    /**
     * Set in onCreate before the listeners that use it are registered.
     */
    private NotificationManager notificationManager;

    private ConnectionManager.ConnectionListener connectionListener;

    private ConnectionManager.ConnectionStatusListener statusListener;

    /**
     * Request code 0, immutable; not one-shot, so the hourly alarm can send it every time.
     */
    public static PendingIntent createPendingIntent(Context context) {
        // Every call builds an equal intent with the same request code, so the system treats the
        // results as one PendingIntent.
        Intent intent = new Intent(context, ConnectionService.class);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake a sleeping device, and the first delivery is due at once.
        // Because the PendingIntent matches any earlier one, each onCreate replaces the existing
        // alarm instead of adding another.
        manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), AlarmManager.INTERVAL_HOUR, createPendingIntent(this));

        // A failure while building or registering the listeners is reported to Crashlytics, and
        // the service keeps running without them.
        try {
            connectionListener = new ConnectionManager.ConnectionListener() {

                @Override
                public void onConnection(boolean connected, Network2 network) {
                    // Only connected Wi-Fi networks flagged as iPass produce a notification;
                    // disconnects and other network types are ignored.
                    if (connected && network instanceof WifiNetwork) {
                        WifiNetwork wifiNetwork = (WifiNetwork) network;
                        if (wifiNetwork.isIpassNetwork()) {
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            // Opens MainActivity on tab 1; FLAG_UPDATE_CURRENT replaces the extras
                            // of an existing PendingIntent with request code 0 for the same
                            // activity.
                            intent.putExtra("selected_tab", 1);
                            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "default");
                            builder.setSmallIcon(R.drawable.ic_notification);
                            builder.setColor(ContextCompat.getColor(ConnectionService.this, R.color.colorPrimary));
                            builder.setContentTitle(getString(R.string.app_name));
                            builder.setAutoCancel(true);
                            builder.setContentIntent(pendingIntent);
                            builder.setContentText(getString(R.string.notification_connect, wifiNetwork.getSsid()));
                            // Fixed id 1, so a later iPass connection replaces this notification
                            // instead of adding one.
                            notificationManager.notify(1, builder.build());
                        }
                    }
                }
            };
            AppServices.getConnectionManager().registerConnectionListener(connectionListener);
            statusListener = new ConnectionManager.ConnectionStatusListener() {
                @Override
                public void onConnectionStatusChanged(int status, int lastStatus, Network2 network, int progress, int total, Object extra) {
                    // Status 115 posts notification 2, which opens CaptchaActivity with the
                    // network's SSID as network_id.
                    if (115 == status) {
                        Intent intent = new Intent(ConnectionService.this, CaptchaActivity.class);
                        intent.putExtra("network_id", ((WifiNetwork) network).getSsid());

                        // Captcha and terms intents target different activities, so their
                        // PendingIntents stay distinct despite sharing request code 0.
                        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "default");
                        builder.setSmallIcon(R.drawable.ic_notification);
                        builder.setColor(ContextCompat.getColor(ConnectionService.this, R.color.colorPrimary));
                        builder.setContentTitle(getString(R.string.app_name));
                        builder.setAutoCancel(true);
                        builder.setContentIntent(pendingIntent);
                        builder.setContentText(getString(R.string.notification_captcha));
                        notificationManager.notify(2, builder.build());
                    } else if (118 == status || 116 == status) {
                        // Statuses 118 and 116 send the close_captcha broadcast inside the app and
                        // remove notification 2.
                        LocalBroadcastManager.getInstance(ConnectionService.this).sendBroadcast(new Intent("com.pridevo.unifi.close_captcha"));
                        notificationManager.cancel(2);
                    } else if (126 == status) {
                        Intent intent = new Intent(ConnectionService.this, NetworkTermsActivity.class);
                        intent.putExtra("network_id", ((WifiNetwork) network).getSsid());
                        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "default");
                        builder.setContentTitle(getString(R.string.notification_network_terms_title));
                        builder.setContentText(getString(R.string.notification_network_terms_text));
                        builder.setSmallIcon(R.drawable.ic_notification);
                        builder.setColor(ContextCompat.getColor(ConnectionService.this, R.color.colorPrimary));
                        builder.setAutoCancel(true);
                        builder.setContentIntent(pendingIntent);
                        notificationManager.notify(3, builder.build());
                    } else if (112 == status || 100 == status) {
                        // Statuses 112 and 100 cancel every notification this app has shown,
                        // including 1, 2 and 3.
                        notificationManager.cancelAll();
                    }
                }
            };
            AppServices.getConnectionManager().registerConnectionStatusListener(statusListener);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes both listeners so the ConnectionManager stops calling into a destroyed service;
        // failures go to Crashlytics as in onCreate.
        try {
            AppServices.getConnectionManager().unregisterConnectionListener(connectionListener);
            AppServices.getConnectionManager().removeConnectionListener(statusListener);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable: the service is only started, for example by the alarm.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // All setup happens once in onCreate, so each alarm delivery only lands here.
        return Service.START_STICKY;
    }
}
