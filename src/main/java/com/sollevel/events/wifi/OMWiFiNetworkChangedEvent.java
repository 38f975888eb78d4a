/*
 * Event that reports a Wi-Fi network change: a BSSID, two state enums, and either a WifiInfo or a
 * NetworkInfo, depending on which constructor built it. Only the BSSID and the two enums cross a
 * Parcel. writeToParcel writes the string and then each enum's ordinal, using -1 for null, and the
 * Parcel constructor reads them back in the same order. A parcelled copy therefore holds neither
 * info object.
 */
package com.sollevel.events.wifi;

import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Parcel;
import android.os.Parcelable;

import app.connectivity.model.LinkState;
import app.connectivity.model.NetworkStatus;

import com.sollevel.events.OMEvent;

public class OMWiFiNetworkChangedEvent extends OMEvent 
{
	/**
	 * This constructor leaves networkInfo null, and the NetworkInfo constructor leaves wifiInfo
	 * null, so at most one of the two is ever set.
	 */
	public OMWiFiNetworkChangedEvent(String bssid, NetworkStatus connectionState, LinkState detailedState, WifiInfo wifiInfo)
	{
		this.bssid = bssid;
		this.connectionState = connectionState;
		this.detailedState = detailedState;
		this.wifiInfo = wifiInfo;
	}
	
	public OMWiFiNetworkChangedEvent(String bssid, NetworkStatus connectionState, LinkState detailedState, NetworkInfo networkInfo)
	{
		this.bssid = bssid;
		this.connectionState = connectionState;
		this.detailedState = detailedState;
		this.networkInfo = networkInfo;
	}
	
	private String bssid;
	private NetworkStatus connectionState;
	private LinkState detailedState;
	private WifiInfo wifiInfo;
	private NetworkInfo networkInfo;
	
	
	public String getBssid()
	{
		return bssid;
	}
	
	public LinkState getDetailedState()
	{
		return detailedState;
	}
	
	public NetworkInfo getNetworkInfo (){
		return networkInfo;
	}
	/******************************************
	 *       Class for Serialization
	 ******************************************/
	public static final Parcelable.Creator<OMWiFiNetworkChangedEvent> CREATOR = new Parcelable.Creator<OMWiFiNetworkChangedEvent>()
	{
		public OMWiFiNetworkChangedEvent createFromParcel(Parcel in)
		{
			return new OMWiFiNetworkChangedEvent(in);
		}

		public OMWiFiNetworkChangedEvent[] newArray(int size)
		{
			return new OMWiFiNetworkChangedEvent[size];
		}
	};

	public void writeToParcel(Parcel out, int arg1)
	{
		// the parcel constructor expects every field to be present

		out.writeString(bssid);
		// detailedState is written before connectionState, and the Parcel constructor reads the
		// two ints in exactly that order; if the order differed on one side, the two enums would
		// swap.
		out.writeInt(detailedState != null ? detailedState.ordinal() : -1);
		out.writeInt(connectionState != null ? connectionState.ordinal() : -1);
	}
		
	public OMWiFiNetworkChangedEvent(Parcel in)
	{
		bssid = in.readString();
		int detailed = in.readInt();
		// A non-negative int indexes the enum's values(), so 2 becomes LinkState.values()[2] and
		// -1 restores null; writer and reader must share the same enum declaration order.
		detailedState = detailed >= 0 ? LinkState.values()[detailed] : null;
		int connection = in.readInt();
		connectionState = connection >= 0 ? NetworkStatus.values()[connection] : null;
	}
}
