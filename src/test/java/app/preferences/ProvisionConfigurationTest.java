/*
 * Checks ProvisionConfiguration.applyCredentials against the profile's account rules: valid
 * credentials return SUCCESS and are stored, a 101-character username returns
 * INCOMPATIBLE_USERNAME with nothing stored, and a domain outside the profile list returns
 * INCOMPATIBLE_DOMAIN.
 */
package app.preferences;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import app.connectivity.profile.ConfigManager;
import app.connectivity.profile.CredentialStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProvisionConfigurationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private ProvisionStatus.Result apply(String username, String domain) {
        // Only username and domain vary between calls; the password is always "secret" with the
        // same null and false arguments.
        return new ProvisionConfiguration(null, username, domain, "secret", false, false)
                .applyCredentials(ConfigManager.getInstance(app), CredentialStore.getInstance(app));
    }

    @Test
    public void accountRulesAcceptValidCredentialsAndStoreThem() {
        assertEquals(ProvisionStatus.Result.SUCCESS, apply("alice", "local.test"));
        CredentialStore store = CredentialStore.getInstance(app);
        assertEquals("alice", store.getUserName());
        assertEquals("local.test", store.getDomain());
        assertEquals("secret", store.getPassword());
    }

    @Test
    public void accountRulesRefuseTooLongUsernameAndStoreNothing() {
        // A new char[101] holds only '\0', so the replace yields 101 'a' characters, one past a
        // 100-character limit.
        String tooLong = new String(new char[101]).replace('\0', 'a');
        assertEquals(ProvisionStatus.Result.INCOMPATIBLE_USERNAME, apply(tooLong, "local.test"));
        // An empty stored username shows that the refused attempt wrote nothing.
        assertEquals("", CredentialStore.getInstance(app).getUserName());
    }

    @Test
    public void accountRulesRefuseDomainOutsideTheProfileList() {
        assertEquals(ProvisionStatus.Result.INCOMPATIBLE_DOMAIN, apply("alice", "other.test"));
    }
}
