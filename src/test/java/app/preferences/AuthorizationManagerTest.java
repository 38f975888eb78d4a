package app.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.alert.AlertCallback;
import app.alert.AlertManager;
import app.connectivity.profile.AppSettings;
import app.connectivity.profile.ConfigManager;
import app.connectivity.profile.CredentialStore;

import com.pridevo.unifi.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

/** The authorization check after a client-started connect, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationManagerTest {

    private StubServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // the profile names the port of the sdk_server setting; another run may hold it for a while
        for (int tries = 0; server == null; tries++) {
            try {
                server = new StubServer().start(context.getResources().getInteger(R.integer.sdk_server_port));
            } catch (java.net.BindException e) {
                if (tries == 120) throw e;
                Thread.sleep(500);
            }
        }
        AppSettings.getInstance(context).setActivatedState(2);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        for (Class<?> c : new Class<?>[] {AuthorizationManager.class, ProvisionManager.class,
                app.core.preferences.ProfileDownloader.class}) {
            java.lang.reflect.Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    private AuthorizationManager authorize(String user, String domain) throws Exception {
        CredentialStore store = CredentialStore.getInstance(context);
        store.setCredentials("", user, domain, true);
        store.setPassword("travel123");
        AuthorizationManager manager = AuthorizationManager.getInstance(context, new AlertManager() {
            @Override
            public boolean showAlert(String message, AlertCallback callback) {
                return true;
            }

            @Override
            public void dismissAlert(String message) {
            }

            @Override
            public void handleDeactivated() {
            }
        });
        manager.doAuthorization();
        return manager;
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.call() && System.currentTimeMillis() < end; )
            Thread.sleep(20);
    }

    @Test
    public void switchActionReprovisionsToTheNamedProfile() throws Exception {
        final ConfigManager config = ConfigManager.getInstance(context);
        assertEquals("LOCAL-1", config.getProfileID());

        final AuthorizationManager manager = authorize("mover", "mail.example");
        waitFor(() -> "LOCAL-2".equals(config.getProfileID()));

        assertEquals(AuthorizationManager.AuthorizationState.AuthorizedSwitchProfile, manager.getAuthorizationResult());
        assertEquals("LOCAL-2", config.getProfileID());
        assertTrue(server.requests("/profile/update").get(0).query().contains("pin=4321"));
    }

    @Test
    public void unknownAccountIsRejected() throws Exception {
        final AuthorizationManager manager = authorize("stranger", "mail.example");
        waitFor(() -> manager.getAuthorizationResult() != AuthorizationManager.AuthorizationState.Pending);

        assertEquals(AuthorizationManager.AuthorizationState.Rejected, manager.getAuthorizationResult());
        assertTrue(server.requests("/profile/update").isEmpty());
    }
}
