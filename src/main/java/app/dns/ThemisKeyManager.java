package app.dns;

import android.content.Context;

import app.dns.themis.KeyExchanger;
import app.util.Logger2;

import org.spongycastle.crypto.params.ECPublicKeyParameters;

/**
 * Holds the Themis key of this client: a fresh EC key pair exchanged with the Kronos DNS service,
 * which answers with the caller id and how long the key lives.
 */
public class ThemisKeyManager {
    private static final String TAG = "OM.ThemisDns.KeyManager";
    private static ThemisKeyManager instance;

    private final Context context;
    private String callerId;
    private long expiresAtMillis;

    private ThemisKeyManager(Context context) {
        this.context = context.getApplicationContext();
        DnsClient.useSettings(this.context);
    }

    public static synchronized ThemisKeyManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ThemisKeyManager(context);
        }
        return instance;
    }

    /** Exchanges a new key; on failure the old key, if any, is dropped as well. */
    public synchronized void renewThemisKey() {
        callerId = null;
        ECPublicKeyParameters publicKey = (ECPublicKeyParameters) ThemisCrypto.generateKeyPair().getPublic();
        KeyExchanger exchanger = new KeyExchanger();
        exchanger.performKeyExchange(context, publicKey);
        if (exchanger.isSuccessful()) {
            callerId = exchanger.getCallerId();
            expiresAtMillis = System.currentTimeMillis() + exchanger.getTtml() * 1000;
            Logger2.i(TAG, "Themis key renewed for ", exchanger.getTtml(), " s");
        } else {
            Logger2.e(TAG, "Themis key exchange failed");
        }
    }

    /** Whether a key was exchanged and has not expired. */
    public synchronized boolean hasValidKey() {
        return callerId != null && System.currentTimeMillis() < expiresAtMillis;
    }
}
