package com.sollevel.auth.ixvirio;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import app.core.profile.DsRegistrationStore;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * Registers this device with the device service (DS): builds the registration data an activation
 * carries (device id, a fresh key and a signature over them) and records the server's answer in
 * DsRegistrationStore, bound to the device id.
 */
public class IxvirioRegistrar {
    private static final String DS_TYPE = "android";
    private final Context context;

    public IxvirioRegistrar(Context context) {
        this.context = context.getApplicationContext();
    }

    /** clientId and accountId (may be empty) are signed with the device id and the new key. */
    public DSRegData getDSRegData(String clientId, String accountId) throws Exception {
        String uuid = deviceId();
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        String encKey = Base64.encodeToString(key, Base64.NO_WRAP);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(key);
        digest.update((uuid + "|" + clientId + "|" + accountId).getBytes("UTF-8"));
        DSRegData data = new DSRegData();
        data.dsType = encode(DS_TYPE);
        data.encKey = encode(encKey);
        data.uuid = encode(uuid);
        data.sig = encode(Base64.encodeToString(digest.digest(), Base64.NO_WRAP));
        data.countryCode = encode(countryCode());
        return data;
    }

    /** Records whether the DS accepted the registration of this device. */
    public void setDSRegistered(boolean registered) {
        DsRegistrationStore.setPrefDeviceId(context, registered ? deviceId() : null);
        DsRegistrationStore.getInstance(context).setDsRegistered(registered);
    }

    private String deviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private String countryCode() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm == null ? null : tm.getNetworkCountryIso();
        return (iso == null || iso.length() == 0 ? Locale.getDefault().getCountry() : iso).toUpperCase(Locale.US);
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
