/*
 * Checks two policy readers. AuthServiceRegistry, once initialized, answers per-SSID timeout,
 * SSL-error and auth-service lookups from the policy it loads. ProbePolicy parses excluded
 * manufacturers and models from a GlobalCMPolicy.xml that the second test writes into the
 * AppProfile directory before building and initializing it.
 */
package app.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.connectivity.profile.ConfigManager;

import inflight.policy.ApiCategory;
import inflight.policy.AuthService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthServiceRegistryTest {

    /**
     * Robolectric's Application, passed to the ConfigManager and registry singletons in both
     * tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void policyFileGivesPerSsidTimeoutSslRulesAndServices() {
        // The ConfigManager singleton is fetched with the Application before the registry
        // initializes; the returned object is unused, only the call matters.
        ConfigManager.getInstance(app);
        AuthServiceRegistry registry = AuthServiceRegistry.getInstance();
        registry.initialize(app, null);

        TimeoutPolicy.TimeoutConfig inflight =
                registry.getTimeout("Local Inflight", TimeoutPolicy.TimeoutType.AM_I_ON);
        // "Local Inflight" expects a 45 default with a first retry value of 15, while "Cafe" gets
        // 20 and 2 retries, so the values depend on the SSID.
        assertEquals(45, inflight.getDefaultTimeout());
        assertEquals(15, (int) inflight.getRetryAttemptsIterator().next());
        TimeoutPolicy.TimeoutConfig other =
                registry.getTimeout("Cafe", TimeoutPolicy.TimeoutType.AM_I_ON);
        assertEquals(20, other.getDefaultTimeout());
        assertEquals(2, other.getRetryAttempts());

        // For Local Inflight only UNTRUSTED is processed, not EXPIRED; for Cafe even UNTRUSTED is
        // not.
        assertTrue(registry.shouldProcessError("Local Inflight", SslErrorPolicy.SslErrorType.UNTRUSTED));
        assertFalse(registry.shouldProcessError("Local Inflight", SslErrorPolicy.SslErrorType.EXPIRED));
        assertFalse(registry.shouldProcessError("Cafe", SslErrorPolicy.SslErrorType.UNTRUSTED));

        List<AuthService> services = registry.getAuthServices("Local Inflight");
        assertEquals("http://127.0.0.1:8089/inflight/status",
                services.get(0).getApi(ApiCategory.ServiceStatus).url);
    }

    @Test
    public void probePolicyListsExcludedManufacturersAndModels() throws Exception {
        ConfigManager cm = ConfigManager.getInstance(app);
        // The file goes in the AppProfile location so ProbePolicy picks it up; the stream is
        // closed before ProbePolicy is built so the bytes are on disk.
        File policy = new File(cm.getLocationDir(ConfigManager.ConfigLocation.AppProfile),
                "GlobalCMPolicy.xml");
        FileOutputStream out = new FileOutputStream(policy);
        out.write(("<CMPolicy><ProbePolicy><Manufacturer name=\"Acme\" excludeAll=\"false\">"
                + "<Model name=\"A1\" minSdkVersion=\"21\" maxSdkVersion=\"23\"/></Manufacturer>"
                + "</ProbePolicy></CMPolicy>").getBytes(StandardCharsets.UTF_8));
        out.close();

        ProbePolicy probe = new ProbePolicy(app);
        probe.initialize();
        ProbePolicy.ExcludedManufacturer acme = probe.getProbeExcludedManufacturers().get(0);
        assertEquals("Acme", acme.getName());
        assertFalse(acme.isExcludeAll());
        // maxSdkVersion="23" on the Model is read back through getMaxOsVersion, and
        // excludeAll="false" through isExcludeAll.
        assertEquals(23, acme.getModels().get(0).getMaxOsVersion());
    }
}
