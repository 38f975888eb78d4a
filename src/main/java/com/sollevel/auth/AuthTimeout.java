/*
 * Signals an authentication timeout once: start schedules a task on a new Timer that logs and
 * calls the listener after timeoutSeconds seconds, and stop cancels and clears that timer. Calling
 * stop before start, or a second time, only logs.
 */
package com.sollevel.auth;

import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Allows the Authentication Manager to register a timeout after which an auth timeout will be signalled.
 */
public class AuthTimeout {

    private Timer timer;
    private AuthTimeoutListener listener;
    private int timeoutSeconds = 0;

    public AuthTimeout(final AuthTimeoutListener listener, final int timeoutSeconds) {
        this.listener = listener;
        this.timeoutSeconds = timeoutSeconds;
    }

    public void start() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ConnectionLog.e("OM.AuthTimeout", "<Auth timeout signalled!!!>");
                // Runs on the timer's own thread, not the caller's.
                listener.onAuthTimeout();
            }
        }, (timeoutSeconds * 1000));
        ConnectionLog.i("OM.AuthTimeout", "<Authentication timeout started>");
    }

    public void stop() {
        if (timer == null) {
            ConnectionLog.i("OM.AuthTimeout", "<Authentication timeout stop ignored -timer not set>");
            return;
        }
        timer.cancel();
        timer = null;
        ConnectionLog.i("OM.AuthTimeout", "<Authentication timeout stopped>");
    }
}
