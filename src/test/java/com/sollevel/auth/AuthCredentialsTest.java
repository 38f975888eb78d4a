/*
 * Checks that getAuthCreds fills the output map from a Credentials value and the auth format
 * "%a%u@%d". With prefix "ROAM/" and domain "example.net", the expected NAI is ROAM/ followed by
 * the user and then @example.net, so %a takes the prefix, %u the user and %d the domain. The outer
 * NAI must equal the NAI, and in Static password mode the password passes through unchanged.
 */
package com.sollevel.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.connect.Credentials;
import app.connectivity.profile.ConfigManager;
import app.connectivity.profile.CredentialStore;
import app.connectivity.profile.WifiNetworkRecord;

import com.openmobile.aca.AcaDynamicPasswordJni;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthCredentialsTest {

    @Test
    public void naiIsPrefixUserAndDomainInTheAuthFormat() {
        Application app = RuntimeEnvironment.getApplication();
        AuthCredentials record = new AuthCredentials(false, false, "%a%u@%d", WifiNetworkRecord.PasswordMode.Static);
        Map<String, String> out = new HashMap<>();

        boolean ok = record.getAuthCreds(new AcaDynamicPasswordJni(), app, ConfigManager.getInstance(app),
                CredentialStore.getInstance(app), "0U12345001", "12345", "001",
                new Credentials("ROAM/", "alice", "s3cret", "example.net", false), out, null, null, null);

        assertTrue(ok);
        assertEquals("ROAM/alice@example.net", out.get("NAI"));
        assertEquals("ROAM/alice@example.net", out.get("OUTER_NAI"));
        assertEquals("s3cret", out.get("PASSWORD"));
    }
}
