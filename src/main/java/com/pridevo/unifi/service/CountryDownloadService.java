/*
 * IntentService that, one intent at a time on its worker thread, either downloads a country's
 * access points into the local database or deletes them. A bound client registers through the
 * Messenger with message 1 and unregisters with message 2. When a job ends, the client receives
 * message 3 carrying the country id. countryId, countryCall and replyMessenger are shared between
 * the worker and the main thread, where the handler and the cancel receiver run. Non-initial
 * downloads show notification 111 with a progress bar and a Cancel action that aborts the network
 * call.
 */
package com.pridevo.unifi.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pridevo.unifi.MainActivity;
import com.pridevo.unifi.NetworkClient;
import com.pridevo.unifi.R;
import com.pridevo.unifi.db.AppDatabase;
import com.pridevo.unifi.domain.AccessPoint;
import com.pridevo.unifi.preferences.AppPreferences;

import retrofit2.Call;
import retrofit2.Response;

import java.util.List;

public class CountryDownloadService extends IntentService {

    private NotificationManager notificationManager;

    /**
     * The Handler is created during construction on the main thread, so client messages are
     * handled there, not on the worker.
     */
    private Messenger messenger = new Messenger(new IncomingHandler());

    /**
     * Non-null only while a job runs; the handler reads it to tell whether work is in progress.
     */
    private String countryId;

    private Messenger replyMessenger;

    /**
     * Kept so the cancel receiver can abort the request from the main thread.
     */
    private Call<List<AccessPoint>> countryCall;

    public CountryDownloadService() {
        super("CountryDownloadService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding only exchanges messages; jobs start only from intents sent to the service.
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.messenger = null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Clears the previous job's notification. Resetting countryCall means a cancel before this
        // job's request starts finds nothing to cancel.
        notificationManager.cancel(111);
        countryCall = null;
        this.countryId = intent.getStringExtra("country_id");

        String countryName = intent.getStringExtra("country_name");
        boolean initial = intent.getBooleanExtra("initial", false);
        boolean downloaded = intent.getBooleanExtra("downloaded", false);

        // A true downloaded extra deletes the country's points; otherwise they are fetched.
        if (downloaded) {
            deletePoints();
        } else {
            downloadCountry(countryName, initial);
        }
        // Cleared so a client that registers after this point is not told a job is running.
        this.countryId = null;
    }

    /**
     * Blocks the worker on the network call. Initial downloads run without a notification:
     * mBuilder stays null, and every builder use is guarded by !initial.
     */
    private void downloadCountry(String countryName, boolean initial) {
        Log.d("CountryDownloadService", "City download started for: " + this.countryId);

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notificationManager.cancel(111);
                // before the cancel: the cancelled worker ends the job and clears countryId
                notifyClient(true);
                if (countryCall != null) {
                    countryCall.cancel();
                }
            }

        };

        // The notification's Cancel is a PendingIntent broadcast, which reaches only receivers
        // registered with the system (not LocalBroadcastManager).
        IntentFilter cancelFilter = new IntentFilter("com.pridevo.unifi.CountryDownloadService.cancel");
        // From API 33 a runtime receiver must declare whether it is exported; not exported limits
        // it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, cancelFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, cancelFilter);
        }


        Intent intent;
        NotificationCompat.Builder mBuilder = null;
        if (!initial) {
            intent = new Intent(getBaseContext(), MainActivity.class);
            intent.putExtra("selected_tab", 2);

            mBuilder = new NotificationCompat.Builder(this, "default");
            mBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            mBuilder.setTicker("");
            mBuilder.setContentIntent(PendingIntent.getActivity(getBaseContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            mBuilder.setContentTitle(getString(R.string.offline_download_notification_title));
            mBuilder.setContentText(getString(R.string.offline_download_notification_downloading_text));
            mBuilder.addAction(R.drawable.ic_search_clear, getString(R.string.offline_download_cancel),
                    PendingIntent.getBroadcast(this, 0, new Intent("com.pridevo.unifi.CountryDownloadService.cancel").setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            mBuilder.setOngoing(true);
            mBuilder.setAutoCancel(false);
            // A max of 0 with indeterminate true shows an animated bar with no percentage.
            mBuilder.setProgress(0, 0, true);

            notificationManager.notify(111, mBuilder.build());
        }

        boolean success = false;
        try {
            countryCall = NetworkClient.INSTANCE.getMain().getCountryPoints(countryId);
            // If the receiver cancels the call, execute throws, landing in the catch below.
            Response<List<AccessPoint>> response = countryCall.execute();
            if (response.isSuccessful()) {
                if (!initial) {
                    mBuilder.setContentText(getString(R.string.offline_download_notification_saving_text));
                    // Removes the Cancel button once the response is in, since cancelling the
                    // finished call would not stop the save.
                    mBuilder.mActions.clear();
                    notificationManager.notify(111, mBuilder.build());
                }
                List<AccessPoint> accessPoints = response.body();
                // A null or empty body counts as failure: nothing is inserted, the country is not
                // marked saved and success stays false.
                if (accessPoints != null && !accessPoints.isEmpty()) {

                    Context context = getApplicationContext();
                    AppDatabase.Companion.getInstance(context).accessPointDao().insertAll(accessPoints);
                    Log.i("CountryDownloadService", "Add saved country: " + countryId);
                    // Marked saved only after insertAll returns; an insert that throws skips this.
                    AppPreferences.addSavedCountry(context, countryId);
                    if (initial) {
                        AppPreferences.setInitialCountryDownloaded(context);
                    }
                    success = true;
                }
            }
        } catch (Exception e) {
            Log.w("CountryDownloadService", "Unable to download points for country: " + countryId, e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Sent with 1 whether or not the download succeeded, including after a user cancel.
        notifyClient(true);
        Log.i("CountryDownloadService", "Finished");
        if (!initial) {
            // Turns the bar off and makes the final notice dismissible. After a user cancel, the
            // call has ended in the catch, so 111 is posted again with the failure text.
            mBuilder.setProgress(0, 0, false);
            mBuilder.setSmallIcon(R.drawable.ic_notification);
            if (success) {
                mBuilder.setContentText(getString(R.string.offline_download_notification_success_text));
            } else {
                mBuilder.setContentText(getString(R.string.offline_download_notification_fail_text));
            }
            mBuilder.setOngoing(false);
            mBuilder.setAutoCancel(true);
            notificationManager.notify(111, mBuilder.build());
        }
        // Unregistered at the end of each download, so the Cancel action only reaches a running
        // job.
        unregisterReceiver(receiver);
    }

    /**
     * Uses the countryId set by onHandleIntent to delete the country's rows and its saved-country
     * entry, then reports 1 to the client.
     */
    private void deletePoints() {
        Log.i("CountryDownloadService", "Removing points");
        AppDatabase.Companion.getInstance(getApplicationContext()).accessPointDao().deleteForCountry(countryId);
        AppPreferences.removeSavedCountry(getApplicationContext(), countryId);

        notifyClient(true);
    }

    private void notifyClient(boolean result) {
        // Copied to a local first because the main-thread handler can null the field between the
        // check and the send.
        Messenger client = replyMessenger;
        if (client != null) {
            try {
                // what is 3, arg1 is 1 or 0 and obj is the current countryId.
                client.send(Message.obtain(null, 3, result ? 1 : 0, 0, countryId));
            } catch (RemoteException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Message 1 stores msg.replyTo as the single client, replacing any earlier one; message 2
     * drops it; other codes go to Handler's default.
     */
    private class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    replyMessenger = msg.replyTo;
                    if (countryId != null) {
                        // A client that registers mid-job is told the running countryId at once,
                        // with arg1 0 instead of the 1 sent when a job ends.
                        notifyClient(false);
                    }
                    break;
                }
                case 2: {
                    replyMessenger = null;
                    break;
                }
                default: {
                    super.handleMessage(msg);
                    break;
                }
            }
        }
    }
}
