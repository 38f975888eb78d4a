package app.dns;

import org.spongycastle.asn1.sec.SECNamedCurves;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.generators.ECKeyPairGenerator;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECKeyGenerationParameters;

import java.security.SecureRandom;

/** Key material for the Themis key exchange: EC keys on P-521, whose coordinates are 66 bytes. */
public final class ThemisCrypto {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private ThemisCrypto() {
    }

    /** A new client key pair on secp521r1. */
    public static AsymmetricCipherKeyPair generateKeyPair() {
        X9ECParameters curve = SECNamedCurves.getByName("secp521r1");
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(
                new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH()), new SecureRandom()));
        return generator.generateKeyPair();
    }

    /**
     * A big-endian number as exactly 66 bytes: a sign byte or leading zeros beyond 66 are cut,
     * shorter values get leading zeros.
     */
    public static byte[] padTo66Bytes(byte[] value) {
        byte[] out = new byte[66];
        int copy = Math.min(value.length, out.length);
        System.arraycopy(value, value.length - copy, out, out.length - copy, copy);
        return out;
    }

    public static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            out[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }
}
