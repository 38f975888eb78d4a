/*
 * Builds one JSON object per finished transaction from fixed keys, optional client info, extras
 * and accumulator text, and the lines AppLogger holds for that transaction id, then appends it as
 * one UTF-8 line to the category's file. The first logger constructed, directly or through
 * getInstance, becomes the shared instance. JSON and I/O failures are logged and swallowed, so
 * callers never see them.
 */
package com.sollevel.jsonlog;

import android.content.Context;

import app.connectivity.util.AppLogger;
import app.core.accumulator.Accumulator;
import app.util.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Gathers the lines AppLogger kept for a finished transaction into one JSON record and appends
 * it to files/jsonlog/&lt;category&gt;.log, one record a line.
 */
public class JsonLogger {
    private static final String TAG = "OM.JsonLogger";
    private static JsonLogger instance;
    private final Context context;

    /** The first logger made is the one getInstance returns. */
    public JsonLogger(Context context) {
        // Prefers the application context because the shared instance is held in a static field;
        // falls back to the given context when that is null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (JsonLogger.class) {
            if (instance == null) instance = this;
        }
    }

    /**
     * Static synchronized locks JsonLogger.class, the same lock the constructor uses, so two
     * threads cannot both install an instance.
     */
    public static synchronized JsonLogger getInstance(Context context) {
        if (instance == null) instance = new JsonLogger(context);
        return instance;
    }

    public void collectLogs(String category, String transactionId, String logName) {
        collectLogs(category, transactionId, logName, null, null, null, false, false);
    }

    /**
     * Synchronized on the logger, so two records never interleave within one file.
     */
    public synchronized void collectLogs(String category, String transactionId, String logName,
            String clientInfo, Object extras, Accumulator accumulator, boolean loginAttempt,
            boolean isConnection) {
        try {
            JSONObject record = new JSONObject();
            record.put("type", category);
            record.put("transactionId", transactionId);
            record.put("log", logName);
            record.put("timestamp", System.currentTimeMillis());
            if (clientInfo != null) record.put("clientInfo", clientInfo);
            if (extras != null) record.put("extras", String.valueOf(extras));
            if (accumulator != null) record.put("accumulator", accumulator.toString());
            record.put("loginAttempt", loginAttempt);
            record.put("connection", isConnection);
            record.put("lines", new JSONArray(AppLogger.takeTransactionLines(transactionId)));
            append(category, record.toString());
        } catch (JSONException | IOException e) {
            Logger2.e(TAG, "could not collect logs: ", e.getMessage());
        }
    }

    private void append(String category, String line) throws IOException {
        File dir = new File(context.getFilesDir(), "jsonlog");
        // Throws when the directory is missing and cannot be made; collectLogs catches it and the
        // record is dropped.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        // Opens in append mode, and each record ends in a newline, so a file holds one JSON record
        // per line.
        try (FileOutputStream out = new FileOutputStream(new File(dir, category + ".log"), true)) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }
}
