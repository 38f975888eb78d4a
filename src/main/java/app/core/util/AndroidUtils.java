package app.core.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Device and platform helpers. */
public final class AndroidUtils {
    private AndroidUtils() { }

    public static int getAndroidSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /** The first Marshmallow release (6.0, not 6.0.1) reports scan results late. */
    public static boolean isFaultyMarshmallowReleaseVersion() {
        return Build.VERSION.SDK_INT == 23 && "6.0".equals(Build.VERSION.RELEASE);
    }

    /** SHA-256 hex of the device's ANDROID_ID, so the raw id never leaves the device. */
    public static String getSecuredDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) return null;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
