package com.sollevel.auth.ixvirio;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import app.connectivity.profile.ConfigManager;
import app.core.profile.DsRegistrationStore;
import app.util.Logger2;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import org.json.JSONObject;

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
    private static final String TAG = "OM.IxvirioRegistrar";
    private static final String DS_TYPE = "android";
    private static final int TIMEOUT_MS = 30000;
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

    /**
     * Registers the device on its own (outside an activation): posts the registration data with
     * the client id to the activation server's DS service and records whether it answered status OK.
     */
    public void register(String clientId) {
        HttpURLConnection conn = null;
        try {
            DSRegData data = getDSRegData(clientId == null ? "" : clientId, "");
            JSONObject body = new JSONObject();
            body.put("clientId", clientId);
            body.put("type", data.dsType);
            body.put("encKey", data.encKey);
            body.put("uuid", data.uuid);
            body.put("sig", data.sig);
            body.put("countryCode", data.countryCode);
            URI activation = URI.create(ConfigManager.getInstance(context).getSdkActivationServerURL());
            conn = (HttpURLConnection) new URL(activation.resolve("/ds/register").toString()).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            boolean ok = false;
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                java.util.Scanner scanner = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A");
                String reply = scanner.hasNext() ? scanner.next() : "";
                in.close();
                ok = "OK".equalsIgnoreCase(new JSONObject(reply).optString("status"));
            }
            setDSRegistered(ok);
        } catch (Exception e) {
            Logger2.e(TAG, "DS registration failed: ", e.getMessage());
        } finally {
            if (conn != null)
                conn.disconnect();
        }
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
