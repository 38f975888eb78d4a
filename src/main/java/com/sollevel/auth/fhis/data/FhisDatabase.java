package com.sollevel.auth.fhis.data;

import android.content.Context;

import com.sollevel.jsonlog.connection.ConnectionLog;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;

/**
 * The FHIS records of the hotspots, kept as one JSON object (SSID to record) in the app's file
 * "fhis_database.json".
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

	/** Null when the SSID has no record or the store cannot be read. */
	public FhisDataSource getFhisData(String ssid)
	{
		File file = new File(context.getFilesDir(), FILE_NAME);
		if (ssid == null || !file.exists())
			return null;
		try
		{
			InputStream in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			in.close();
			JSONObject record = new JSONObject(out.toString("UTF-8")).optJSONObject(ssid);
			return record == null ? null : new FhisData(record.toString());
		}
		catch (Exception e)
		{
			ConnectionLog.e("OM.FhisDatabase", "cannot read FHIS data: ", e.getMessage());
			return null;
		}
	}
}
