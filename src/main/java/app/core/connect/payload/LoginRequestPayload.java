/*
 * Extends the login payload with the extra inputs an authenticator may need: an AmIOn URL list,
 * the ISEEL key, algorithm and version, FHIS login data and five inflight API endpoints. Each of
 * these starts null and is filled by setters after construction, so a reader must allow for any of
 * them being absent.
 */
package app.core.connect.payload;

import java.util.ArrayList;

import app.connect.ConnectionState;
import app.core.model.ConnectionMode;
import app.core.util.AmIOnUrl;
import com.sollevel.auth.fhis.model.FhisLoginData;
import inflight.policy.AuthService;

/**
 * Payload of LoginEvent: what the authenticator needs for the login (AmIOn list, ISEEL key,
 * FHIS data and the inflight APIs).
 */
public class LoginRequestPayload extends ConnectPayload {
    private ArrayList<AmIOnUrl> amIOnList;
    private String iseelPublicKey;
    private String iseelAlgorithm;
    private String iseelKeyVersion;
    private FhisLoginData fhisData;
    private AuthService.Api activateDeviceApi;
    private AuthService.Api activationStateApi;
    private AuthService.Api captchaApi;
    private AuthService.Api validateCaptchaApi;
    private AuthService.Api flightInfoApi;

    public LoginRequestPayload(ConnectionMode connectionMode, ConnectionState network, PreAuthInfo amIOnResult) {
        super(connectionMode, network, amIOnResult);
    }

    public ArrayList<AmIOnUrl> getAmIOnList() { return amIOnList; }
    /**
     * The list is stored as given, without a copy.
     */
    public void setAmIOnList(ArrayList<AmIOnUrl> list) { amIOnList = list; }
    public String getISEELPublicKey() { return iseelPublicKey; }
    public void setISEELPublicKey(String key) { iseelPublicKey = key; }
    public String getISEELAlgorithm() { return iseelAlgorithm; }
    public void setISEELAlgorithm(String algorithm) { iseelAlgorithm = algorithm; }
    public String getISEELKeyVersion() { return iseelKeyVersion; }
    public void setISEELKeyVersion(String version) { iseelKeyVersion = version; }
    public FhisLoginData getFhisData() { return fhisData; }
    public void setFhisData(FhisLoginData data) { fhisData = data; }

    /**
     * The device activation endpoint and its state query can only be set together, in this one
     * call.
     */
    public void setInflightAuthUrl(AuthService.Api activateDevice, AuthService.Api activationState) {
        activateDeviceApi = activateDevice;
        activationStateApi = activationState;
    }

    /**
     * Sets the captcha fetch and validate endpoints as a pair, overwriting both even when one
     * argument is null.
     */
    public void setInflightCaptchaUrl(AuthService.Api captcha, AuthService.Api validateCaptcha) {
        captchaApi = captcha;
        validateCaptchaApi = validateCaptcha;
    }

    public void setFlightInfoApi(AuthService.Api api) { flightInfoApi = api; }
}
