/*
 * Event that wraps a list of Android ScanResult objects. The list is parcelled with
 * Parcel.writeList and restored with readList into the field's initial empty ArrayList, and
 * CREATOR routes to that Parcel constructor.
 */
package com.sollevel.events.wifi;

import android.net.wifi.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.events.OMEvent;

import java.util.ArrayList;
import java.util.List;

/***************************************************************************
 *      Carries a list of wifi scan results.
 ***************************************************************************/

public class OMWiFiScanResultEvent extends OMEvent 
{
	/**
	 * A null list is ignored, so networkScanList keeps its empty ArrayList and getNetworkScanList
	 * returns a list rather than null; a non-null list is stored by reference, not copied.
	 */
	public OMWiFiScanResultEvent(List<ScanResult> list)
	{
		if (list != null)
			this.networkScanList = list;
	}
	
	private List<ScanResult> networkScanList = new ArrayList<ScanResult>();
	
	public List<ScanResult> getNetworkScanList()
	{
		return networkScanList;
	}
	
	/******************************************
	 *       Class for Serialization
	 ******************************************/
	public static final Parcelable.Creator<OMWiFiScanResultEvent> CREATOR = new Parcelable.Creator<OMWiFiScanResultEvent>()
	{
		public OMWiFiScanResultEvent createFromParcel(Parcel in)
		{
			return new OMWiFiScanResultEvent(in);
		}

		public OMWiFiScanResultEvent[] newArray(int size)
		{
			return new OMWiFiScanResultEvent[size];
		}
	};

	public void writeToParcel(Parcel out, int arg1)
	{
		if (networkScanList != null)
			out.writeList(networkScanList);
	}
		
	public OMWiFiScanResultEvent(Parcel in)
	{
		// Field initializers run before this body, so networkScanList is already an empty
		// ArrayList that readList appends the parcelled entries to.
		in.readList(networkScanList, null);
	}
}
