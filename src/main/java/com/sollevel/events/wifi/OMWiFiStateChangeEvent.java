/*
 * Event that holds the current and previous Wi-Fi state as two plain ints. Both cross a Parcel in
 * the order current then previous, and the Parcel constructor reads them in that same order. No
 * range check is applied, so any int value passes through unchanged.
 */
package com.sollevel.events.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.events.OMEvent;

/******************************************
 *  Carries the current and previous
 *  wifi state
 *******************************************/

public class OMWiFiStateChangeEvent extends OMEvent 
{
	/**
	 * Both arguments are int, so swapping current and previous at a call site compiles without
	 * complaint; the order is current first.
	 */
	public OMWiFiStateChangeEvent(int currentWiFiState, int previousWiFiState)
	{
		this.currentWiFiState =  currentWiFiState;
		this.previousWiFiState = previousWiFiState;
	}
	
	private int currentWiFiState;
	private int previousWiFiState;
	
	public int getCurrentWiFiState()
	{
		return currentWiFiState;
	}
	
	public int getPreviousWiFiState()
	{
		return previousWiFiState;
	}
	
	/******************************************
	 *       Class for Serialization
	 ******************************************/
	public static final Parcelable.Creator<OMWiFiStateChangeEvent> CREATOR = new Parcelable.Creator<OMWiFiStateChangeEvent>()
	{
		public OMWiFiStateChangeEvent createFromParcel(Parcel in)
		{
			return new OMWiFiStateChangeEvent(in);
		}

		public OMWiFiStateChangeEvent[] newArray(int size)
		{
			return new OMWiFiStateChangeEvent[size];
		}
	};

	public void writeToParcel(Parcel out, int arg1)
	{
		out.writeInt(currentWiFiState);
		out.writeInt(previousWiFiState);
	}
		
	public OMWiFiStateChangeEvent(Parcel in)
	{
		// Reads must mirror writeToParcel: the first int is the current state and the second is
		// the previous one. If either side reversed the order, a pair written as (3, 1) would read
		// back as current 1 and previous 3.
		currentWiFiState = in.readInt();
		previousWiFiState = in.readInt();
	}
}
