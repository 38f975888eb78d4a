/*
 * Event that carries one Wi-Fi RSSI reading as an immutable int, which crosses a Parcel as a
 * single int.
 */
package com.sollevel.events.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.events.OMEvent;

public class OMWiFiRssiEvent extends OMEvent implements Parcelable
{
	private final int rssi;

	public OMWiFiRssiEvent(int rssi)
	{
		this.rssi = rssi;
	}
	
	public int getRssi()
	{
		return rssi;
	}
	
	/******************************************
	 *       Class for Serialization
	 ******************************************/
	public static final Parcelable.Creator<OMWiFiRssiEvent> CREATOR = new Parcelable.Creator<OMWiFiRssiEvent>()
	{
		public OMWiFiRssiEvent createFromParcel(Parcel in)
		{
			return new OMWiFiRssiEvent(in);
		}

		public OMWiFiRssiEvent[] newArray(int size)
		{
			return new OMWiFiRssiEvent[size];
		}
	};

	public void writeToParcel(Parcel out, int arg1)
	{
		out.writeInt(rssi);
	}
		
	/**
	 * Assigns the final field from the one int that writeToParcel wrote, so a reading such as -67
	 * comes back as -67.
	 */
	public OMWiFiRssiEvent(Parcel in)
	{
		rssi = in.readInt();
	}
}
