/*
 * Declares one operation, activate, which takes an Android Handler and returns a boolean.
 */
package com.fendatro.smartconnect.activation;

import android.os.Handler;

public interface Activatable {
    public boolean activate(Handler handler);
}
