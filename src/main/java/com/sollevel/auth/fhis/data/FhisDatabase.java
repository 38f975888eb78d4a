package com.sollevel.auth.fhis.data;

import android.content.Context;

import app.connectivity.profile.ConfigManager;
import app.core.util.BackgroundTask;
import com.sollevel.jsonlog.connection.ConnectionLog;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The FHIS records of the hotspots, kept as one JSON object (SSID to record) in the app's file
 * "fhis_database.json", as the profile's SQM service (ServiceInterface "SQM", the FHIS list) hands
 * it out.
 */
public class FhisDatabase
{
	public static final String FILE_NAME = "fhis_database.json";
	private static FhisDatabase instance;
	private final Context context;

	private FhisDatabase(Context context)
	{
		this.context = context.getApplicationContext();
	}

	public static synchronized FhisDatabase getInstance(Context context)
	{
		if (instance == null)
			instance = new FhisDatabase(context);
		return instance;
	}

	/** Fetches the FHIS list from the profile's SQM URL in the background and stores it. */
	public void update()
	{
		new BackgroundTask(new Runnable()
		{
			public void run()
			{
				try
				{
					HttpURLConnection conn = (HttpURLConnection) new URL(ConfigManager.getInstance(context).getSqmFhisUrl()).openConnection();
					String list = read(conn.getInputStream());
					File tmp = new File(context.getFilesDir(), FILE_NAME + ".tmp");
					FileOutputStream out = new FileOutputStream(tmp);
					out.write(list.getBytes("UTF-8"));
					out.close();
					tmp.renameTo(new File(context.getFilesDir(), FILE_NAME));
				}
				catch (Exception e)
				{
					ConnectionLog.e("OM.FhisDatabase", "cannot fetch FHIS data: ", e.getMessage());
				}
			}
		}, "FhisDatabase").start();
	}

	/** Null when the SSID has no record or the store cannot be read. */
	public FhisDataSource getFhisData(String ssid)
	{
		File file = new File(context.getFilesDir(), FILE_NAME);
		if (ssid == null || !file.exists())
			return null;
		try
		{
			JSONObject record = new JSONObject(read(new FileInputStream(file))).optJSONObject(ssid);
			return record == null ? null : new FhisData(record.toString());
		}
		catch (Exception e)
		{
			ConnectionLog.e("OM.FhisDatabase", "cannot read FHIS data: ", e.getMessage());
			return null;
		}
	}

	private static String read(InputStream in) throws java.io.IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try
		{
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
		}
		finally
		{
			in.close();
		}
		return out.toString("UTF-8");
	}
}
