/*
 * Checks two things in Robolectric's application. A certificate file registered for install is
 * found again by a freshly built CertificateManager, under a key that survives a round trip
 * through its canonical string. A certificate whose issuer has a comma inside a name part can be
 * parsed.
 */
package app.certstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CertificateManagerTest {

    @Test
    public void registeredCertificateFileIsKeptUnderItsKeyAcrossRestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registration takes a File, so the test resource is first copied into the app's files
        // directory.
        File file = new File(app.getFilesDir(), "local-ca.crt");
        InputStream in = getClass().getResourceAsStream("/certs/local-ca.crt");
        FileOutputStream out = new FileOutputStream(file);
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        out.close();
        in.close();

        assertTrue(new CertificateManager(app).registerCertFileForInstall(file));

        // a new manager, as after a restart, reads the registration back from its database
        new CertificateManager(app);
        assertTrue(CertificateManager.needToInstallCerts());
        CertKey key = CertificateManager.getKey(file);
        // Equality with a key rebuilt from its canonical string shows the string keeps every part
        // that equality compares.
        assertEquals(key, new CertKey(key.toCanonicalString()));
        assertTrue(key.issuedTo.contains("Local Test CA"));
    }

    @Test
    public void certificateWhoseIssuerHasACommaInItsCompanyNameIsRead() throws Exception {
        InputStream in = getClass().getResourceAsStream("/certs/comma-ca.crt");
        // readAllBytes reads the whole resource, which getCert receives as bytes.
        assertNotNull(CertificateManager.getCert(in.readAllBytes()));
        in.close();
    }
}
