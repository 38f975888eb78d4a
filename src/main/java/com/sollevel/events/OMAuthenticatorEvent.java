/*
 * Event carrying an AuthNotification that can travel through a Parcel. writeToParcel writes the
 * notification as a Parcelable, and CREATOR rebuilds the event through the Parcel constructor,
 * which reads it back.
 */
package com.sollevel.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.auth.AuthNotification;

public class OMAuthenticatorEvent extends OMEvent {

    public OMAuthenticatorEvent(AuthNotification authNotification) {
        this.authNotification = authNotification;
    }

    public OMAuthenticatorEvent(Parcel source) {
        // Reads with AuthNotification's own class loader so the unparceling side can find that
        // class; this read must mirror the single writeParcelable call below.
        authNotification = source.readParcelable(AuthNotification.class.getClassLoader());
    }
    
    public AuthNotification getAuthNotification() {
        return authNotification;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(authNotification, flags);
    }

    public static final Parcelable.Creator<OMAuthenticatorEvent> CREATOR =
            new Parcelable.Creator<OMAuthenticatorEvent>() {
                @Override
                public OMAuthenticatorEvent createFromParcel(Parcel source) {
                    return new OMAuthenticatorEvent(source);
                }

                @Override
                public OMAuthenticatorEvent[] newArray(int size) {
                    return new OMAuthenticatorEvent[size];
                }
            };

    private AuthNotification authNotification;
}
