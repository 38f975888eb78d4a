package com.fendatro.smartconnect.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.connectivity.profile.AppSettings;
import app.connectivity.profile.ConfigManager;
import app.connectivity.profile.CredentialStore;
import app.network.AppServices;
import app.preferences.ClientInitializer;

import com.pridevo.unifi.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

/** Travel-account activation against the stand-in activation server, reached through the profile. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    private StubServer server;
    private Context context;
    private File descriptor;
    private String result;

    @Before
    public void setUp() throws Exception {
        AppServices.initialize("sdk-key", RuntimeEnvironment.getApplication());
        // the SDK keeps the Application it was first initialized with
        context = AppServices.getApplicationContext();
        // the profile names the port of the sdk_server setting; another run may hold it for a while
        for (int tries = 0; server == null; tries++) {
            try {
                server = new StubServer().start(context.getResources().getInteger(R.integer.sdk_server_port));
            } catch (java.net.BindException e) {
                if (tries == 120) throw e;
                Thread.sleep(500);
            }
        }
        ConfigManager config = ConfigManager.getInstance(context);
        descriptor = new File(config.getLocationDir(ConfigManager.ConfigLocation.AppProfile), "Profile.xml");
        // the profile must come from the download, not from the shipped install
        descriptor.delete();
        assertFalse(descriptor.exists());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // singletons keep the first test's Application; each test has its own
        for (Class<?> c : new Class<?>[] {ActivationManager.class, app.core.preferences.ProfileDownloader.class,
                com.sollevel.aca.AcaManager.class}) {
            java.lang.reflect.Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Activates with the answer of travel/activate and waits for the listener's outcome. */
    private void activate(String token) throws Exception {
        String json = "{\"username\":\"traveler@mail.example\",\"token\":\"" + token + "\"}";
        new Activation(json).activate(new Activation.ActivationListener() {
            @Override
            public void onSuccess() {
                result = "success";
            }

            @Override
            public void onPostProgress() {
            }

            @Override
            public void onFail(int errCode, String msg) {
                result = errCode + " " + msg;
            }
        });
        for (long end = System.currentTimeMillis() + 30000; result == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void knownAccountStoresCredentialsAndProfile() throws Exception {
        server.tokens.put("tok-1", "traveler@mail.example");

        activate("tok-1");

        assertEquals("success", result);
        CredentialStore store = CredentialStore.getInstance(context);
        assertEquals("traveler", store.getUserName());
        assertEquals("mail.example", store.getDomain());
        assertEquals("travel123", store.getPassword());
        assertEquals(2, AppSettings.getInstance(context).getAppActivatedState());
        assertTrue(descriptor.isFile());
        assertEquals("LOCAL-1", ConfigManager.getInstance(context).getProfileID());
        // the success path brought the client up: ClientInitializer ran on the provision and saw
        // the account activated (its SQM steps opened the client log)
        File clientLog = new File(context.getFilesDir(), "jsonlog/client.log");
        for (long end = System.currentTimeMillis() + 10000; !clientLog.isFile() && System.currentTimeMillis() < end; )
            Thread.sleep(20);
        assertTrue(clientLog.isFile());
        ClientInitializer.getInstance();
    }

    @Test
    public void unknownAccountFailsAndStoresNothing() throws Exception {
        CredentialStore store = CredentialStore.getInstance(context);
        store.setCredentials("", "earlier", "mail.example", true);
        int state = AppSettings.getInstance(context).getAppActivatedState();

        activate("not-handed-out");

        assertEquals("-1 INVALID_TOKEN", result);
        assertEquals("earlier", store.getUserName());
        assertEquals(state, AppSettings.getInstance(context).getAppActivatedState());
        assertFalse(descriptor.exists());
        assertTrue(server.requests("/profile/download/profile.zip").isEmpty());
    }
}
