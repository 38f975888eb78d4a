/*
 * Generates AES keys and seals or opens strings with AES-GCM so they can be kept as Base64 text.
 * encryptDataUsingAES takes the key as Base64, while decryptDataUsingAES takes raw key bytes, so a
 * key from getAESKey must be Base64-decoded before it is used to decrypt. Both cipher methods
 * catch every exception and return null instead.
 */
package app.connectivity.util;

import android.util.Base64;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES helpers for data kept on the device: a new key (Base64), and AES-GCM encryption whose
 * output is Base64 of a 12-byte IV followed by the cipher text.
 */
public final class CryptoUtils
{
    private CryptoUtils()
    {
    }

    public static String getAESKey() throws NoSuchAlgorithmException
    {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        // 128 bits gives a 16-byte key, which Base64 encodes to 24 characters.
        generator.init(128);
        return Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
    }

    /** Null when it fails. */
    public static String encryptDataUsingAES(String base64Key, String data)
    {
        try
        {
            byte[] iv = new byte[12];
            // Each call draws a fresh random IV, since GCM must not reuse an IV under the same
            // key; the IV goes at the front of the output so decryption can read it back.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.decode(base64Key, Base64.DEFAULT), "AES"),
                    new GCMParameterSpec(128, iv));
            // doFinal appends the 16-byte (128-bit) GCM tag to the cipher text, so a 5-byte input
            // gives 21 bytes here and 33 bytes with the IV, before Base64.
            byte[] sealed = cipher.doFinal(data.getBytes("UTF-8"));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** Null when it fails. */
    public static String decryptDataUsingAES(byte[] key, String encrypted)
    {
        try
        {
            byte[] in = Base64.decode(encrypted, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 decoded bytes are the IV, matching the layout encryptDataUsingAES
            // writes.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, in, 0, 12));
            // Decrypts everything after the IV; a wrong key or altered text fails the tag check,
            // and the exception turns into a null result.
            return new String(cipher.doFinal(in, 12, in.length - 12), "UTF-8");
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
