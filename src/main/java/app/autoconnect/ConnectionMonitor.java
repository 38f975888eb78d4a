package app.autoconnect;

/** Watches the device state that decides when auto-connect looks for networks. */
interface ConnectionMonitor {

    /** Told by NetworkSelector when the screen turns on or off. */
    interface ScreenStateListener {
        void onScreenStateChanged(boolean screenOn);
    }
}
