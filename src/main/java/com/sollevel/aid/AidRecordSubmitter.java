/*
 * Builds an ad-ID record string and posts it asynchronously as JSON to the feed URL, saving failed
 * payloads through AppSettings. submit creates the record, keeps it in lastRecord and posts it;
 * the HTTP callback sends successes to onResponse, which clears the saved record, and saves the
 * payload that failed. Saving and clearing are posted to a Handler on the main looper, so those
 * AppSettings writes run on the main thread whichever thread the HTTP callback uses.
 */
package com.sollevel.aid;

import android.content.Context;
import android.os.Handler;

import app.connectivity.profile.AppSettings;
import app.util.Logger2;
import net.jalvovia.ClientFactory;
import net.jalvovia.HttpCallback;
import net.jalvovia.HttpResponse2;
import net.jalvovia.IpassHttpClient;

import com.google.gson.JsonObject;

/**
 * This creates a JSON object to be posted to the ad ID feed. This class wraps
 * posting using an HttpClient instance, and maintains information about failures.
 */
public class AidRecordSubmitter implements HttpCallback
{
    private static final String TAG = "iPass.AidRecordCreator";

    private Context context;

    /**
     * Volatile so a write from the thread calling submit is visible to the main-thread runnable
     * that clears it, and the reverse.
     */
    private volatile String lastRecord;
    private String feedUrl;
    Handler handler;

    public AidRecordSubmitter(Context context, String feedUrl)
    {
        this.context = context;
        this.feedUrl = feedUrl;
        // Binds the handler to the main looper; context must be non-null here.
        handler = new Handler(this.context.getMainLooper());
    }

    /** Create the record */
    protected String create(String aid, boolean limitTracking, String clientId, JsonObject dr)
    {
        AidRecord record = new AidRecord();

        record.dv = dr;
        // Timestamp in milliseconds since the epoch at creation; the returned string is what
        // AidRecord.toString yields.
        record.t = System.currentTimeMillis();
        record.id = aid;
        record.lat = limitTracking;
        record.ty = "adid";
        record.ver = "1.0";
        record.cid = clientId;
        return record.toString();
    }

    @Override
    public void onResponse(HttpResponse2 response)
    {
        // Success clears the stored record; failure saves lastRecord as the pending record.
        if (response.isSuccess())
        {
            Logger2.i(TAG, "Successfully posted ad ID record", response.getResponseBody());
            clearSentRecord();
        }
        else
        {
            Logger2.e(TAG, "failed to send ad ID record");
            savePendingRecord();
        }
    }

    /**
     * With no feed URL nothing is built or posted. If create returns null, a pending record saved
     * earlier in AppSettings is posted instead.
     */
    public void submit(String aid, boolean limitTracking, String clientId, JsonObject dr)
    {
        Logger2.d(TAG, "submit called");
        if (null != feedUrl)
        {
            String record = create(aid, limitTracking, clientId, dr);
            lastRecord = record;
            if (record != null)
                postRecord(record);
            else
            {
                record = AppSettings.getInstance(context).getPendingAdIdRecord();
                if (null != record)
                    postRecord(record);
                else
                    Logger2.v(TAG, "record not available to submit");
            }
        }
        else
           Logger2.e(TAG, "feed url not available");
    }

    /**
     * Saves whatever lastRecord holds when called, not necessarily the payload that was posted.
     */
    private void savePendingRecord()
    {
        savePendingRecord(lastRecord);
    }

    private void savePendingRecord(final String record)
    {
        // Posted to the main thread so the AppSettings write runs there.
        handler.post(new Runnable() {
        @Override public void run() {
            AppSettings.getInstance(context).savePendingAidRecord(record);
           }
        });
    }

    private void postRecord(final String feed)
    {
        Logger2.i(TAG, "postAdIDRecord called");

        // A fresh client per post with timeouts of 20, in the builder's units, and redirects
        // followed.
        IpassHttpClient.ClientBuilder builder = ClientFactory.getIpassHttpClientBuilder();
        builder.setConnectionTimeout(20);
        builder.setReadTimeout(20);
        builder.setFollowRedirects(true);
        IpassHttpClient client = builder.createIpassHttpClient();

        // complete asynchronously.
        client.postAsync(1, feedUrl, feed, "application/json; charset=utf-8", "iPassConnect", null, new HttpCallback() {
            @Override public void onResponse(HttpResponse2 response) {
                // Failure saves this closure's feed rather than lastRecord, so the stored payload
                // is exactly the one that failed even if a later submit replaced lastRecord.
                if (response.isSuccess())
                    AidRecordSubmitter.this.onResponse(response);
                else
                {
                    Logger2.e(TAG, "failed to send ad ID record");
                    savePendingRecord(feed);
                }
            }
        });
    }

    private void clearSentRecord()
    {
        // Clears the saved record and lastRecord together on the main thread after a successful
        // post.
        handler.post(new Runnable() {
            @Override public void run() {
                AppSettings.getInstance(context).clearAidRecord();
                lastRecord = null;
            }
        });
    }
}
