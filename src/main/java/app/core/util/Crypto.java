package app.core.util;

import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

/** The client's RSA key pair, made once per process; servers get its public half. */
public final class Crypto {
    private static KeyPair keyPair;

    private Crypto() {
    }

    /** The public key (X.509, Base64), or null when the platform has no RSA. */
    public static synchronized String getPublicKey() {
        try {
            if (keyPair == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                keyPair = generator.generateKeyPair();
            }
            return Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
