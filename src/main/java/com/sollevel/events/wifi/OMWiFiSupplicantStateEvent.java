/*
 * Event that pairs an int error code with a SupplicantStatus that may be null. It is parcelled as
 * two ints: the error code first, then the status ordinal, or -1 when the status is null. The
 * class is final and declares describeContents itself.
 */
package com.sollevel.events.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import app.connectivity.model.SupplicantStatus;

import com.sollevel.events.OMEvent;

public final class OMWiFiSupplicantStateEvent extends OMEvent implements Parcelable
{
	private SupplicantStatus supplicantState;
	private int errorCode;
	
	/**
	 * The parameters take the error code first, matching the parcel layout, even though the fields
	 * are declared with the state first.
	 */
	public OMWiFiSupplicantStateEvent(int errorCode, SupplicantStatus supplicantState)
	{
		this.supplicantState = supplicantState;
		this.errorCode = errorCode;
	}
	
	public int getErrorCode()
	{
		return errorCode;
	}
	
	public SupplicantStatus getSupplicantState()
	{
		return supplicantState;
	}
	
	/******************************************
	 *       Class for Serialization
	 ******************************************/
	public static final Parcelable.Creator<OMWiFiSupplicantStateEvent> CREATOR = new Parcelable.Creator<OMWiFiSupplicantStateEvent>()
	{
		public OMWiFiSupplicantStateEvent createFromParcel(Parcel in)
		{
			return new OMWiFiSupplicantStateEvent(in);
		}

		public OMWiFiSupplicantStateEvent[] newArray(int size)
		{
			return new OMWiFiSupplicantStateEvent[size];
		}
	};

	/**
	 * Returns 0 because the parcel holds only ints and no file descriptors, so no special-content
	 * flag applies.
	 */
	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel out, int arg1)
	{
		// Error code goes first, then the supplicant state as its enum ordinal (-1 when null). The Parcel
		// constructor reads them in that order.
		out.writeInt(errorCode);
		
		if (supplicantState != null)
			out.writeInt(supplicantState.ordinal());
		else
			out.writeInt(-1);
			
	}
		
	public OMWiFiSupplicantStateEvent(Parcel in)
	{
		errorCode = in.readInt();
		int ordinal = in.readInt();
		// Any negative ordinal maps back to null; ordinal 2 yields SupplicantStatus.values()[2],
		// so writer and reader must use the same enum declaration order.
		supplicantState = ordinal < 0 ? null : SupplicantStatus.values()[ordinal];
	}
}
