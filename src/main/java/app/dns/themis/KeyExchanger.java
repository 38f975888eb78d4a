/*
 * Performs one elliptic-curve key exchange with the server over DNS and keeps the caller id, key
 * coordinates and ttml from the reply. performKeyExchange encodes the client key, builds the
 * message through JniHelper, sends it with a DnsClient, decodes the reply and parses its JSON
 * payload. The getters hold parsed values only once isSuccessful returns true.
 */
package app.dns.themis;

import android.content.Context;

import app.util.Logger2;
import app.connectivity.profile.ConfigManager;
import app.dns.DnsClient;
import app.dns.ThemisCrypto;

import com.openmobile.themis.dns.JniHelper;

import org.json.JSONObject;
import org.spongycastle.crypto.params.ECPublicKeyParameters;

public class KeyExchanger {
    private static String TAG = "OM.ThemisDns.KeyExchanger";

    private String themisResponse = "";
    private String callerId;
    private String publicKeyX;
    private String publicKeyY;
    private long ttml;

    private boolean successful = false;

    /**
     * Only THEMIS_SUCCESS stores the payload; any other action leaves themisResponse unchanged and
     * returns false.
     */
    private boolean handleResponse(JniHelper.ThemisResponseMsgAction responseMsgAction) {
        switch (responseMsgAction.getAction()) {
            case THEMIS_SUCCESS:
                themisResponse = responseMsgAction.mResponseData;
                return true;
        }
        return false;
    }

    public String getCallerId() { return callerId; }

    public String getPublicKeyX() { return publicKeyX; }

    public String getPublicKeyY() { return publicKeyY; }

    public long getTtml() { return ttml; }

    public boolean isSuccessful() { return successful; }

    public void performKeyExchange(Context context, ECPublicKeyParameters clientPublicKey) {
        try {
            Logger2.d(TAG, "clientX len:",
                    String.valueOf(clientPublicKey.getQ().getX().toBigInteger().toByteArray().length),
                    " clientY len:",
                    String.valueOf(clientPublicKey.getQ().getY().toBigInteger().toByteArray().length));
            // Each coordinate's BigInteger bytes go through padTo66Bytes before hex encoding, so
            // they reach the message builder in a fixed-width form.
            String clientXHex = ThemisCrypto.toHex(ThemisCrypto.padTo66Bytes(clientPublicKey.getQ().getX().toBigInteger().toByteArray()));
            String clientYHex = ThemisCrypto.toHex(ThemisCrypto.padTo66Bytes(clientPublicKey.getQ().getY().toBigInteger().toByteArray()));

            JniHelper jniHelper = new JniHelper(context);
            JniHelper.ThemisMessageHeader themisMessageHeader = new JniHelper.ThemisMessageHeader();
            String crcHexString = ConfigManager.getInstance(context).getKronosDnsHostNameSuffix();
            JniHelper.PreparedQuery keyExchangeQuery = new JniHelper.PreparedQuery();
            int rc = jniHelper.JniCreateThemisMsgKeyExchange(themisMessageHeader,
                    "0000000000000", clientXHex, clientYHex, crcHexString, keyExchangeQuery);
            // A nonzero native return code stops before any DNS traffic, leaving successful false.
            if (rc != 0) {
                Logger2.e(TAG, "Could not create key exchange packet... error = ", rc);
                return;
            }

            DnsClient dnsClient = new DnsClient();
            StringBuilder response = new StringBuilder();
            // A single try with a 30000 ms timeout and no retry.
            boolean success = dnsClient.sendDNSRequest(keyExchangeQuery.query, 30000, response);
            if (success && response.length() > 0) {
                JniHelper.ThemisResponseMsgAction responseMsgAction = new JniHelper.ThemisResponseMsgAction();
                jniHelper.JniProcessThemisMsgKeyExchangeResponse(
                        themisMessageHeader,
                        response.toString(),
                        responseMsgAction);
                if (handleResponse(responseMsgAction)) {
                    JSONObject jsonObject = new JSONObject(themisResponse);
                    callerId = jsonObject.getString("id");
                    jsonObject.getString("cid");
                    publicKeyX = jsonObject.getString("kx");
                    publicKeyY = jsonObject.getString("ky");
                    // ttml is multiplied by 60, e.g. 10 becomes 600.
                    ttml = (long) (jsonObject.getInt("ttml") * 60);
                    // Set only after every field has been parsed; a missing key throws and leaves
                    // successful false, though fields assigned before it keep their values.
                    successful = true;
                }
            } else {
                Logger2.e(TAG, "No response from server, no Themis key available");
            }
        } catch (Exception e) {
            Logger2.e(TAG, e.getMessage());
        }
    }

}
