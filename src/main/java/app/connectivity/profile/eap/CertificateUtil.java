package app.connectivity.profile.eap;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/** Looks up CA certificates in the device's CA store (system and user CAs). */
public class CertificateUtil {

  /**
   * True when every listed CA, named by subject DN or common name, is in the device's CA store.
   * An empty or null list asks for nothing and gives true; an unreadable store gives false.
   */
  public static boolean isCertExist(String[] trustedCAs) {
    if (trustedCAs == null || trustedCAs.length == 0) {
      return true;
    }
    try {
      KeyStore store = KeyStore.getInstance("AndroidCAStore");
      store.load(null, null);
      for (String ca : trustedCAs) {
        if (!contains(store, ca.trim())) {
          return false;
        }
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private static boolean contains(KeyStore store, String name) throws Exception {
    for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements(); ) {
      Certificate cert = store.getCertificate(aliases.nextElement());
      if (cert instanceof X509Certificate) {
        String subject = ((X509Certificate) cert).getSubjectX500Principal().getName();
        if (subject.equals(name)) {
          return true;
        }
        for (String part : subject.split(",")) {
          if (part.trim().equalsIgnoreCase("CN=" + name)) {
            return true;
          }
        }
      }
    }
    return false;
  }
}
