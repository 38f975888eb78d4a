/*
 * Abstract base that gives each event an Intent form and a default Parcelable implementation.
 */
package com.sollevel.events;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public abstract class OMEvent implements IntentSource, Parcelable {
    // IntentSource interface
    @Override
    public Intent getIntent() {
        String className = this.getClass().getName();
        Intent intent = new Intent(className);
        intent.putExtra("class-name", className);
        // The event goes in as a Parcelable under its class name, which the "class-name" extra
        // also holds, so a receiver can look up the key.
        intent.putExtra(className, this);

        return intent;
    }

    // Parcelable interface, empty stub implementation
    @Override
    public int describeContents() { return 0; }
    
    /**
     * Writes nothing; subclasses with fields override it to parcel them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) { }
}
