package app.sqm;

import android.content.Context;
import android.os.Build;

import app.connectivity.profile.AppSettings;
import app.connectivity.profile.ConfigManager;
import app.core.util.TimeUtils;
import app.sqm.upload.SqmRecord;

import com.app.apache.ApacheHttpClient;

/**
 * Builds the SQM client record (who and what this client is) and posts it as text/xml to the
 * profile's SQMClient URL, in the background (the connection-record uploader only sends
 * connection records, to the SQMConnection URL).
 */
public class RecordManager
{
    private final Context context;

    public RecordManager(Context context)
    {
        this.context = context.getApplicationContext();
    }

    public void sendClientRecord()
    {
        ConfigManager config = ConfigManager.getInstance(context);
        SqmRecord record = new SqmRecord();
        record.setRecType("client");
        record.setSubRecType("android");
        record.setAttribute("clientId", AppSettings.getInstance(context).getClientID());
        record.setAttribute("companyid", config.getCompanyID());
        record.setAttribute("profileId", config.getProfileID());
        record.setAttribute("osVersion", Build.VERSION.RELEASE);
        record.setAttribute("deviceModel", Build.MANUFACTURER + " " + Build.MODEL);
        record.setAttribute("timestamp", TimeUtils.getCurrentTime());
        ApacheHttpClient client = new ApacheHttpClient(null, "SQMClient");
        client.setContentType("text/xml");
        client.sendHttpRequest(config.getSqmClientUrl(), 1, record.getFormattedRecord(context));
    }
}
