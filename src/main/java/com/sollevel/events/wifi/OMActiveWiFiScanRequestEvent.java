/*
 * Event that requests an active Wi-Fi scan and carries one long interval. The interval crosses a
 * Parcel as a single long: writeToParcel writes it, and the Parcel constructor that CREATOR calls
 * reads it back.
 */
package com.sollevel.events.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.events.OMEvent;

public class OMActiveWiFiScanRequestEvent extends OMEvent
{

	public OMActiveWiFiScanRequestEvent(long interval)
	{
		super();
		this.interval = interval;
	}
	
	private long interval;
	
	public long getInterval()
	{
		return interval;
	}
	
	/******************************************
	 *       Class for Serialization
	 ******************************************/
	public static final Parcelable.Creator<OMActiveWiFiScanRequestEvent> CREATOR = new Parcelable.Creator<OMActiveWiFiScanRequestEvent>()
	{
		public OMActiveWiFiScanRequestEvent createFromParcel(Parcel in)
		{
			
			return new OMActiveWiFiScanRequestEvent(in);
		}

		public OMActiveWiFiScanRequestEvent[] newArray(int size)
		{
			return new OMActiveWiFiScanRequestEvent[size];
		}
	};

	public void writeToParcel(Parcel out, int arg1)
	{
		
		out.writeLong(interval);
		
	}
		
	/**
	 * Reads the one long that writeToParcel wrote, so the interval comes back unchanged after a
	 * parcel round trip.
	 */
	public OMActiveWiFiScanRequestEvent(Parcel in)
	{
		
		interval = in.readLong();
	}
}
