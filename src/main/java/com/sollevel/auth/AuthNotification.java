/*
 * Carries an integer response code for an authentication notification and makes it Parcelable,
 * writing just that one int.
 */
package com.sollevel.auth;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Defines base class for authentication notification payload.
 */
public class AuthNotification implements Parcelable
{

    protected int responseCode;

    // Parcelable implementation
    public static final Parcelable.Creator<AuthNotification> CREATOR = new Parcelable.Creator<AuthNotification>()
    {
        // Always rebuilds a base AuthNotification from the parcel.
        public AuthNotification createFromParcel(Parcel in)
        {
            return new AuthNotification(in);
        }

        public AuthNotification[] newArray(int size)
        {
            return new AuthNotification[size];
        }
    };

    public AuthNotification(int responseCode)
    {
        super();
        this.responseCode = responseCode;
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    public int describeContents()
    {
        return 0;
    }

    /**
     * Must stay in step with the Parcel constructor: each writes or reads exactly one int, in the
     * same order.
     */
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(responseCode);
    }


    public AuthNotification(Parcel in)
    {
        responseCode = in.readInt();
    }
}
