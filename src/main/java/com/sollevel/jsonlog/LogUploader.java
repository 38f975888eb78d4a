/*
 * The first getInstance subscribes the uploader to OMForceCollectLogsEvent; each event starts a
 * new thread that zips every file in jsonlog into memory, fills a LogTicket with device, profile
 * and account details plus the zip's size, and posts it to the configured ticket URL. Only a 201
 * reply lets the run go on: the zip is then written to the reply's collector URL with the reply's
 * method and content type. I/O failures are logged and end the attempt.
 */
package com.sollevel.jsonlog;

import android.content.Context;
import android.os.Build;

import app.connectivity.bus.EventBus;
import app.connectivity.profile.AppSettings;
import app.connectivity.profile.ConfigManager;
import app.connectivity.profile.CredentialStore;
import app.core.util.TimeUtils;
import app.events.EventSubscriber;
import app.util.Logger2;

import com.pridevo.unifi.R;
import com.sollevel.events.OMForceCollectLogsEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Answers OMForceCollectLogsEvent: zips the SDK's logs (files/jsonlog), asks the profile's log
 * service (ServerConfig LogServiceServer) for a ticket through TicketHelper, and sends the zip to
 * the ticket's upload URL with its method and content type. Runs on a thread of its own.
 */
public class LogUploader extends EventSubscriber<OMForceCollectLogsEvent> {
    private static final String TAG = "OM.LogUploader";
    private static LogUploader instance;
    private final Context context;

    private LogUploader(Context context) {
        // Keeps the application context, since the instance sits in a static field for the life of
        // the process.
        this.context = context.getApplicationContext();
        EventBus.getInstance().subscribe(OMForceCollectLogsEvent.class, this);
    }

    /** The first call creates the uploader, which then answers every forced log collection. */
    public static synchronized LogUploader getInstance(Context context) {
        if (instance == null)
            instance = new LogUploader(context);
        return instance;
    }

    @Override
    public void onEvent(final OMForceCollectLogsEvent event) {
        // Zipping and both HTTP calls block, so they run off the publishing thread; two events
        // close together start two threads that upload in parallel.
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload(event);
            }
        }, TAG).start();
    }

    private void upload(OMForceCollectLogsEvent event) {
        try {
            byte[] logs = zipLogs();
            ConfigManager config = ConfigManager.getInstance(context);
            TicketHelper.LogTicket ticket = new TicketHelper.LogTicket(context);
            ticket.platform = "Android";
            ticket.clientVersion = context.getString(R.string.ipass_internal_version_number);
            ticket.productName = context.getString(R.string.entity_name);
            ticket.osVersion = Build.VERSION.RELEASE;
            ticket.profileId = config.getProfileID();
            ticket.companyId = config.getCompanyID();
            ticket.dialerId = AppSettings.getInstance(context).getClientID();
            ticket.email = CredentialStore.getInstance(context).getActivationEmail();
            ticket.timeZone = TimeZone.getDefault().getID();
            ticket.createdAt = TimeUtils.getGMTTimeStamp("yyyy-MM-dd HH:mm:ss.SSSZ");
            ticket.flow = event.getLogType();
            // Set after zipping, so the ticket announces the exact byte count that is later sent.
            ticket.logSize = logs.length;
            Logger2.i(TAG, "collecting logs: ", event.getReason());
            TicketHelper.TicketResponse response = new TicketHelper(context).sendTicket(ticket, config.getLogTicketUrl());
            // A null reply or any status other than 201 ends the run without uploading, and the
            // zip is discarded.
            if (response == null || response.statusCode != 201) {
                Logger2.e(TAG, "no upload ticket: ", response);
                return;
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(response.logCollectorUrl).openConnection();
            conn.setRequestMethod(response.uploadMethod);
            conn.setRequestProperty("Content-Type", response.contentType);
            // Required for HttpURLConnection to send a request body.
            conn.setDoOutput(true);
            try {
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(logs);
                } finally {
                    out.close();
                }
                // Reading the response code completes the request; the code is only logged, so a
                // rejected upload is not retried.
                Logger2.i(TAG, "logs of ticket ", response.ticketId, " uploaded: ", conn.getResponseCode());
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            Logger2.e(TAG, "log upload failed: ", e.getMessage());
        }
    }

    private byte[] zipLogs() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        File[] logs = new File(context.getFilesDir(), "jsonlog").listFiles();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // listFiles returns null when the directory is missing or unreadable; the empty array then
        // gives a zip with no entries, which is still a valid archive.
        for (File log : logs == null ? new File[0] : logs) {
            zip.putNextEntry(new ZipEntry(log.getName()));
            InputStream in = new FileInputStream(log);
            byte[] buf = new byte[8192];
            // Copies in 8 KB chunks; read returns -1 at end of file, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; )
                zip.write(buf, 0, n);
            in.close();
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }
}
