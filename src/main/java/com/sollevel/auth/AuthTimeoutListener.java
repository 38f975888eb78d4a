/*
 * A single no-argument callback for an authentication timeout.
 */
package com.sollevel.auth;

public interface AuthTimeoutListener
{
    void onAuthTimeout();
}
