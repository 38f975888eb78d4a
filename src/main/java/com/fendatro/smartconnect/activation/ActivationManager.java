/*
 * Runs a token activation as a chain of state-machine states. It POSTs a JSON request built from
 * device, product, SDK and registration data, then parses the reply with Gson. It then downloads
 * the profile resources the reply lists and stores the returned credentials and client ID.
 * startTokenActivation stores the caller's Handler, creates a fresh state machine and posts the
 * start event; each later event is posted from inside the current state's callbacks. Progress and
 * failures reach the caller only as Handler messages with what codes 1, 2, 4, -1 and -2, and every
 * state shares the singleton's context, stores and handler.
 */
package com.fendatro.smartconnect.activation;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.connectivity.bus.EventBus;
import app.network.AppServices;
import app.network.ConnectionException;
import core.auth.Credential;
import com.pridevo.unifi.R;
import app.connectivity.profile.AppSettings;
import app.connectivity.profile.CredentialStore;
import app.core.connectivity.ResourceDownloader;
import app.core.preferences.ProfileDownloader;
import app.core.util.AndroidUtils;
import app.core.util.CookieHelper;
import app.util.Logger2;
import app.core.util.ProfileDirectory;
import app.util.StringUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.openmobile.proguard.NonObfuscateable;
import com.sollevel.jsonlog.activation.ActivationLog;
import com.sollevel.aca.AcaManager;
import com.sollevel.auth.ixvirio.DSRegData;
import com.sollevel.auth.ixvirio.IxvirioRegistrar;
import com.sollevel.events.OMActivationEvent;
import com.sollevel.events.OMClientIDReceivedEvent;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

class ActivationManager {

    private final Context context;
    private static ActivationManager instance;


    private static String logTag = "OM.ActivationManager";
    private ActivationStateMachine stateMachine;
    /**
     * Shared profile downloader: the download state aborts any download it is running and later
     * hands it the fetched files to process.
     */
    private ProfileDownloader downloader;
    /**
     * Receives the principal's user name, domain, prefix, password and dynamic credential data
     * once the profile download succeeds.
     */
    private CredentialStore credentialStore;
    /**
     * Source of the SDK key and the stored activation state, and target of the activated state and
     * device status written after success.
     */
    private AppSettings activationState;
    /**
     * Header name and value added to every activation POST in postJson; the value is read once
     * from a string resource when the singleton is built.
     */
    private final String acaKeyHeader;
    private final String acaKey;
    /**
     * Set by startTokenActivation; postMessage sends through it and ResponseDownloadState passes
     * it to processDownloadedData, so it must be set before any event is posted.
     */
    private Handler handler;

    private ActivationManager(Context appContext) {
        context = appContext;
        downloader = ProfileDownloader.getInstance(appContext);
        credentialStore = CredentialStore.getInstance(appContext);
        activationState = AppSettings.getInstance(appContext);
        acaKeyHeader = "X-OM-ACA-Key";
        acaKey = appContext.getResources().getString(R.string.aca_key_value);
        // the activation's log (ActivationLog.collectLog) files its lines through this context
        ActivationLog.createInstance(appContext);
    }

    /**
     * The first call's context is kept for the life of the process; later calls return the same
     * instance and ignore their argument.
     */
    public static ActivationManager getInstance(Context appContext) {
        if (instance == null) {
            instance = new ActivationManager(appContext);
        }
        return instance;
    }

    /**
     * Chooses the request body and timeout in ActivationRequestProgressState; startTokenActivation
     * always passes TOKEN.
     */
    private enum ActivationType {
        TOKEN,
        CREDENTIAL,
        OPENID,
        VOUCHER
    }

    /**
     * Only ACTIVATION has a branch in ResponseDownloadState; any other value makes that state do
     * nothing after message 2.
     */
    private enum ResponseDownloadType {
        ACTIVATION,
        UPDATE,
    }


    /**
     * The constructor starts the machine at once, so startTokenActivation can post the start event
     * right after creating it. The table has no transition out of RequestDoneState;
     * startTokenActivation builds a new machine for each run, so every run begins in IdleState.
     */
    public class ActivationStateMachine extends StateMachine {

        public ActivationStateMachine(Context context, String ownerTag) {
            super(context, "ActivationStateMachine", ownerTag);
            super.start();
        }

        class ActivationBaseState extends AbstractState {
            public ActivationBaseState(String name, StateMachine stateMachine) {
                super(name, stateMachine);
            }
        }

        /*
         * This is the initial state of the app activation state machine
         */
        class IdleState extends ActivationBaseState {
            public IdleState(StateMachine stateMachine) {
                super("IdleState", stateMachine);
            }
        }

        private class ActivationRequestProgressState extends ActivationBaseState {
            ActivationRequestProgressState(StateMachine stateMachine) {
                super("ActivationRequestProgressState", stateMachine);
            }

            /**
             * Runs the whole request synchronously on entry: message 1, then a blocking POST, then
             * parsing. A reply whose status is exactly "SUCCESS" moves on to
             * ResponseDownloadState. The match is case-sensitive, so "success" is posted as
             * failure -1 together with the status text. A missing body or JSON that does not parse
             * gives -2 with "UNKNOWN_ERROR".
             */
            @Override
            public void onEnter() {
                super.onEnter();
                Logger2.i(tag, "ActivationRequestProgressState.onEnter");

                String activationResponse = null;
                // activation in progress
                postMessage(1, null);

                // Only an ActivationRequestPayload is acted on; with any other payload onEnter
                // ends after message 1.
                State basePayload = super.getPayload();
                if (basePayload != null && basePayload instanceof ActivationRequestPayload) {
                    ActivationRequestPayload payload = (ActivationRequestPayload) basePayload;
                    ActivationType activationType = payload.getActivationType();

                    // OpenID waits up to 90 seconds for connect and for read, the other types 60.
                    // The string sent as sdkInfo.activationType is "voucher", "token", "openid" or
                    // "email" respectively.
                    switch (activationType) {
                        case VOUCHER:
                            activationResponse = postJson(payload.getUrl(), buildRequestPayload("voucher", null,
                                    payload.getVoucherData().getToken()).toString(), 60);
                            break;
                        case TOKEN:
                            activationResponse = postTokenRequest(payload.getUrl(), payload.getToken());
                            break;
                        case OPENID:
                            activationResponse = postJson(payload.getUrl(), buildOpenIdPayload(payload.getToken()).toString(), 90);
                            break;
                        case CREDENTIAL:
                            activationResponse = postJson(payload.getUrl(), buildEmailPayload(payload.getCredential()).toString(), 60);
                            break;
                        default:
                            break;
                    }

                    // Parse http response to JSON
                    ActivationResponse response = null;
                    // A null or empty body skips parsing and leaves response null, so the -2
                    // branch runs; an IOException in postJson ends up here.
                    if (!StringUtils.isNullOrEmpty(activationResponse)) {
                        response = parseActivationResponse(activationResponse);
                    }
                    if (response != null) {
                        String status = response.getStatus();
                        if (!StringUtils.isNullOrEmpty(status)) {
                            if (status.equals("SUCCESS")) {
                                // Hands the parsed reply to ResponseDownloadState through the
                                // event payload; the downloads start when that state is entered.
                                postResponseDownload(ResponseDownloadType.ACTIVATION, response);
                            } else {
                                Logger2.e(tag, "Activation failed because of " + status);
                                // activation error
                                postMessage(-1, status);
                            }
                        }
                    } else {
                        Logger2.e(tag, "Activation failed because of unknow error");
                        // activation error with error code
                        postMessage(-2, "UNKNOWN_ERROR");
                    }
                }
            }

            /**
             * Gson matches JSON keys to the field names of ActivationResponse and its nested
             * classes, so renaming a field changes which key it reads. For example, Profile reads
             * its jobs from the all-lowercase key "jobdata". Malformed JSON is logged and yields
             * null.
             */
            private ActivationResponse parseActivationResponse(String response) {
                ActivationResponse activationResponse = null;
                try {
                    Gson httpResponse = new Gson();
                    activationResponse = httpResponse.fromJson(response, ActivationResponse.class);
                } catch (JsonSyntaxException je) {
                    Logger2.e(tag, je.getMessage());
                }
                return activationResponse;
            }


            @Override
            public void onExit() {
                super.onExit();
            }

            private String postTokenRequest(String url, String token) {
                return postJson(url, buildTokenPayload(token).toString(), 60);
            }

            /**
             * Builds a new OkHttpClient per call, using the timeout in seconds for both connecting
             * and reading, and sends the JSON body with the key header. The body is returned
             * whatever the HTTP status code, so a non-JSON error page fails parsing and ends as
             * message -2. Only an IOException or a missing body returns null.
             */
            private String postJson(String url, String payload, int timeout) {

                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(timeout, TimeUnit.SECONDS)
                        .readTimeout(timeout, TimeUnit.SECONDS).build();
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), payload);

                Request request = new Request.Builder()
                        .url(url)
                        .addHeader(acaKeyHeader, acaKey)
                        .post(body)
                        .build();

                Response response = null;
                try {
                    response = client.newCall(request).execute();
                    if (response != null) {
                        if (response.headers() != null) {
                            // One Set-Cookie value from the reply is handed to CookieHelper before
                            // the body is read.
                            CookieHelper.setCookieString(response.headers().get("Set-Cookie"));
                        }
                        ResponseBody responeBody = response.body();
                        if (responeBody != null) {
                            return responeBody.string();
                        }
                    }
                } catch (IOException ie) {
                    Logger2.e(tag, ie.getMessage());
                }
                return null;
            }

            /**
             * Any exception from IxvirioRegistrar is logged and gives null, and
             * buildRequestPayload then leaves every dsRequest field null.
             */
            private DSRegData fetchDsRegData() {
                DSRegData dsRegData = null;
                try {
                    IxvirioRegistrar dsReg = new IxvirioRegistrar(context);
                    Logger2.d(tag, "Getting DSReg data start...");
                    dsRegData = dsReg.getDSRegData("", "");
                    Logger2.d(tag, "DSReg data End...");
                } catch (Exception ex) {
                    Logger2.e(tag, ex.getMessage());
                }
                return dsRegData;
            }

            /**
             * Collects device identity, app metadata, the SDK key and registration data, then
             * delegates to buildPostData. Everything is read fresh on each call, so the secured
             * device ID and registration data are fetched again for every request. The credential
             * is only logged by user and domain here; its password is sent in credentialsInfo.
             */
            private JSONObject buildRequestPayload(String activationType, Credential credential, String token) {
                String encKey = null;
                String uuid = null;
                String sig = null;
                String type = null;
                String coutryCode = null;
                String guid, manufacturer, model;
                String sdkKey = activationState.getSDKKey();
                String productName = context.getPackageName();
                String locale = Locale.getDefault().toString();
                String entityName = context.getString(R.string.entity_name);
                String internalBuildVerson = context.getString(R.string.ipass_internal_version_number);
                String configVersion = context.getString(R.string.ipass_configuration_version);

                // Manufacturer and model strings are XML-escaped before being placed in the JSON.
                guid = AndroidUtils.getSecuredDeviceId(context);
                manufacturer = StringUtils.XmlEscape(Build.MANUFACTURER);
                model = StringUtils.XmlEscape(Build.MODEL);

                DSRegData dsRegData = fetchDsRegData();

                if (dsRegData != null) {
                    // values decoded before a failure are kept, the rest stay null
                    try {
                        // The fields decode in this fixed order. For example, if uuid fails to
                        // decode, type and encKey keep their values while uuid, sig and coutryCode
                        // stay null.
                        type = URLDecoder.decode(dsRegData.dsType, "UTF-8");
                        encKey = URLDecoder.decode(dsRegData.encKey, "UTF-8");
                        uuid = URLDecoder.decode(dsRegData.uuid, "UTF-8");
                        sig = URLDecoder.decode(dsRegData.sig, "UTF-8");
                        coutryCode = URLDecoder.decode(dsRegData.countryCode, "UTF-8");
                    } catch (Exception e) {
                        Logger2.e(tag, e.getMessage());
                    }
                }

                if (credential != null) {
                    Logger2.i(tag, "User = ", credential.getUserName(), ", Domain = ", credential.getDomain());
                }

                Logger2.i(tag, "Guid = ", guid, ",  Manufacturer = ", manufacturer, ",  Model = ", model);

                // There are eighteen positional arguments, all strings except the credential. The
                // package name becomes sdkInfo.appId and the entity_name string becomes
                // productInfo.name, so swapping two of them still compiles but sends the wrong
                // fields.
                return buildPostData(guid, sdkKey, productName, locale, "Android", entityName,
                        internalBuildVerson,
                        manufacturer, model, activationType, credential, token, type, encKey, uuid, sig, coutryCode, configVersion);
            }


            private JSONObject buildTokenPayload(String token) {
                return buildRequestPayload("token", null, token);
            }

            private JSONObject buildOpenIdPayload(String token) {
                return buildRequestPayload("openid", null, token);
            }

            /**
             * Email activation sends the credential together with an empty token string, so
             * credentialsInfo.token is present but empty.
             */
            private JSONObject buildEmailPayload(Credential credential) {
                return buildRequestPayload("email", credential, "");
            }

            /**
             * Assembles the five top-level sections credentialsInfo, deviceInfo, productInfo,
             * sdkInfo and dsRequest. A JSONException skips the remaining puts, so the result can
             * lack the later sections but is never null.
             */
            private JSONObject buildPostData(String guid, String sdkKey, String appId, String locale, String platform, String appName, String version, String manufacturer, String model, String activationType, Credential credential, String token, String type, String encKey, String uuid, String sig, String coutryCode, String cv) {
                JSONObject postData = new JSONObject();
                try {
                    // CredentialInfo
                    postData.put("credentialsInfo", buildCredentialsInfo(credential, token));
                    // DeviceInfo
                    postData.put("deviceInfo", buildDeviceInfo(guid, manufacturer, model));
                    // ProductInfo
                    postData.put("productInfo", buildProductInfo(locale, platform, appName, version, cv));
                    // SdkInfo
                    postData.put("sdkInfo", buildSdkInfo(sdkKey, appId, activationType));
                    // DsRequest
                    postData.put("dsRequest", buildDsRequest(type, encKey, uuid, sig, coutryCode));
                } catch (JSONException je) {
                    Logger2.e(tag, "Error in getPostData: ", je.getMessage());
                }
                return postData;
            }

            /**
             * Without a credential, userName, password and prefix are sent as empty strings and
             * only token carries data. With a credential, a non-empty domain is joined to the user
             * name, e.g. user "u1" with domain "d1" gives "u1@d1", and a null prefix becomes "".
             */
            private JSONObject buildCredentialsInfo(Credential credential, String token) {
                JSONObject credentialsInfo = new JSONObject();
                try {
                    if (credential == null) {
                        credentialsInfo.put("userName", "");
                        credentialsInfo.put("password", "");
                        credentialsInfo.put("prefix", "");
                        credentialsInfo.put("token", token);
                        return credentialsInfo;
                    }
                    String domain = credential.getDomain();
                    credentialsInfo.put("userName", StringUtils.isNullOrEmpty(domain) ? credential.getUserName()
                            : credential.getUserName() + "@" + domain);
                    credentialsInfo.put("password", credential.getPassword());
                    credentialsInfo.put("prefix", StringUtils.null2Empty(credential.getPrefix()));
                    credentialsInfo.put("token", token);
                } catch (JSONException je) {
                    Logger2.e(tag, "Error in getCredentialsInfo:" + je.getMessage());
                }
                return credentialsInfo;
            }

            private JSONObject buildDeviceInfo(String guid, String manufacturer, String model) {
                JSONObject deviceInfo = new JSONObject();

                try {
                    deviceInfo.put("guid", guid);
                    deviceInfo.put("manufacturer", manufacturer);
                    deviceInfo.put("model", model);
                } catch (JSONException je) {
                    Logger2.e(tag, "Error in getDeviceInfo:" + je.getMessage());
                }
                return deviceInfo;
            }

            private JSONObject buildProductInfo(String locale, String platform, String appName, String version, String cv) {
                JSONObject productInfo = new JSONObject();
                try {
                    productInfo.put("locale", locale);
                    productInfo.put("platform", platform);
                    productInfo.put("name", appName);
                    productInfo.put("version", version);
                    productInfo.put("cv", cv);
                    productInfo.put("productClass", "OPEN_MOBILE");
                } catch (JSONException je) {
                    Logger2.e(tag, "Error in getProductInfo:" + je.getMessage());
                }
                return productInfo;
            }

            private JSONObject buildSdkInfo(String sdkKey, String appId, String activationType) {
                JSONObject sdkInfo = new JSONObject();
                try {
                    sdkInfo.put("key", sdkKey);
                    sdkInfo.put("appId", appId);
                    sdkInfo.put("activationType", activationType);
                } catch (JSONException je) {
                    Logger2.e(tag, "Error in getSDKInfo:" + je.getMessage());
                }
                return sdkInfo;
            }

            /**
             * org.json's put removes a key whose value is null. When registration data could not
             * be fetched, dsRequest is therefore sent as an empty object, and a null guid likewise
             * leaves deviceInfo without that key.
             */
            private JSONObject buildDsRequest(String type, String encKey, String uuid, String sig, String countryCode) {
                JSONObject dsReg = new JSONObject();
                try {
                    dsReg.put("type", type);
                    dsReg.put("encKey", encKey);
                    dsReg.put("uuid", uuid);
                    dsReg.put("sig", sig);
                    dsReg.put("countryCode", countryCode);
                } catch (JSONException je) {
                    Logger2.e(tag, "Error in getDSRequest" + je.getMessage());
                }
                return dsReg;
            }
        }

        /**
         * Downloads the resource files named in a successful reply, then lets ProfileDownloader
         * process them and learns the outcome through the DownloadCallback methods.
         * activationResponse holds the reply from onEnter until one of those callbacks runs and
         * clears it.
         */
        private class ResponseDownloadState extends ActivationBaseState implements ProfileDownloader.DownloadCallback {
            private ActivationResponse activationResponse;

            ResponseDownloadState(StateMachine stateMachine) {
                super("ResponseDownloadState", stateMachine);
            }

            @Override
            public void onEnter() {
                super.onEnter();
                Logger2.i(tag, "ActivationResponseDownloadState.onEnter");


                // Stops any download the shared ProfileDownloader already has running before this
                // state starts its own.
                downloader.abortDownloadIfInProgress();
                // download in progress
                postMessage(2, null);

                State basePayload = super.getPayload();
                if (basePayload != null && basePayload instanceof ResponseDownloadPayload) {
                    ResponseDownloadPayload downloadPayload = (ResponseDownloadPayload) basePayload;
                    // New profile directory
                    String directoryPathInternal = context.getDir("Profile_update", Context.MODE_PRIVATE).toString();
                    ProfileDirectory profileDirectory = new ProfileDirectory(directoryPathInternal);
                    ResponseDownloadType type = downloadPayload.getResponseDownloadType();
                    activationResponse = downloadPayload.getActivationResponse();
                    List<Resource> responseList = null;
                    boolean directory = false, policy = false, profile = false;
                    switch (type) {
                        case ACTIVATION:
                            responseList = activationResponse.getProfile().getJobData().getResources();
                            ResourceDownloader resourceDownloader = new ResourceDownloader(context, "Profile_update");
                            // When no resources are listed, the directory is left as it is and
                            // processDownloadedData still runs with all three flags false.
                            if (responseList != null && responseList.size() >= 1) {
                                try {
                                    Logger2.i(tag, "Cleaning Profile_update directory");
                                    // The directory is emptied and recreated so no earlier files
                                    // mix with this run; a failure here posts -1 and stops before
                                    // any download.
                                    profileDirectory.delete();
                                    profileDirectory.mkdirs();
                                } catch (Exception e) {
                                    Logger2.e(tag, e.getMessage());
                                    // download error
                                    postMessage(-1, null);
                                    return;
                                }

                                // Resources are downloaded in list order, and the first failed
                                // download or extraction posts -1 and returns without calling
                                // processDownloadedData. The names "Directory", "Policy" and
                                // "Profile", in exactly that case, set the flags passed on; other
                                // names are downloaded but set no flag.
                                for (Resource resource : responseList) {
                                    if (resource.getName().equals("Directory")) {
                                        directory = true;
                                    } else if (resource.getName().equals("Policy")) {
                                        policy = true;
                                    } else if (resource.getName().equals("Profile")) {
                                        profile = true;
                                    }
                                    // Only spaces are encoded, e.g. "a b.zip" becomes "a%20b.zip";
                                    // every other character is sent as given.
                                    String url = resource.getUrl().replace(" ", "%20");
                                    if (!resourceDownloader.downloadToInternalMemory(url)) {
                                        Logger2.e(tag, String.format("download failed %s", resource.getUrl()));
                                        postMessage(-1, null);
                                        return;
                                    }
                                    // Only the exact string "true" triggers extraction; a value
                                    // such as "TRUE" leaves the file as downloaded.
                                    if (resource.getCompressed().equals("true")) {
                                        if (!resourceDownloader.deCompressResource()) {
                                            Logger2.e(tag, "Error while extracting the zip file");
                                            postMessage(-1, null);
                                            return;
                                        }
                                    }
                                }

                            }
                            // the client comes up on the provision this install announces
                            app.preferences.ClientInitializer.getInstance(context, null);
                            // Passes this state as the callback, so the outcome arrives later in
                            // onDownloadFail or onDownloadSucess; the caller's handler is passed
                            // along too.
                            downloader.processDownloadedData(directory, policy, profile, false, handler, false, this);
                            break;

                        default:
                            break;
                    }
                }
            }

            @Override
            public void onExit() {
                super.onExit();
                Logger2.d(tag, "Profile download state exit");
            }


            /**
             * Reports -1 and drops the stored reply; no event is posted, so the machine does not
             * advance to RequestDoneState.
             */
            @Override
            public void onDownloadFail() {
                Logger2.d(tag, "Profile download failed");
                postMessage(-1, null);
                activationResponse = null;
            }

            /**
             * Applies the reply once processing succeeds. It stores the principal's credentials
             * and dynamic data, records the registration result, then saves and announces the
             * client ID. It then updates the activation state and posts message 4, the activation
             * event and the done event. The client ID is saved before the broadcasts so listeners
             * can read it, and postRequestDone runs before activationResponse is cleared.
             */
            @Override
            public void onDownloadSucess() {
                Logger2.d(tag, "Profile download successful");
                ActivationResponse response = activationResponse;
                String clientID;

                ClientInfo clientInfo;
                Principal principal = response.getPrincipal();
                clientInfo = response.getClientInfo();
                credentialStore.setCredentials(principal.getPrefix(),
                        principal.getUserName(), principal.getDomain(), true);
                credentialStore.setPassword(principal.getPassword());
                if (principal.getCredType() != null) {
                    Logger2.i(tag, "principal.CredType :" + principal.getCredType());
                }

                credentialStore.setDynamicCredData(principal.getCredType(), principal.getActivationEmail(),
                        principal.getSecret(), principal.getAuthToken());

                DSRegisterResponse dsResponse = response.getDSRegisterResponse();
                IxvirioRegistrar dsReg = new IxvirioRegistrar(context);
                if (dsResponse != null) {
                    Logger2
                            .i(tag,
                                    "DSStatus : ",
                                    dsResponse.getStatus(),
                                    "DSErrorcode : ", dsResponse.getErrCode());
                    // Registered only when the status equals "OK" ignoring case: "ok" counts,
                    // while a null status or "FAILED" does not. errCode is only logged.
                    dsReg.setDSRegistered(((dsResponse.getStatus() != null) && (dsResponse.getStatus()
                            .compareToIgnoreCase("OK") == 0)));
                } else {
                    Logger2.e(tag, "DSRegistrationResponse is null");
                    dsReg.setDSRegistered(false);
                }
                clientID = clientInfo.getDialerId();

                Logger2.i(tag, "Client DialerId " + clientID);
                AppSettings.setClientID(context, clientID);
                // Listeners are told in two ways: a local broadcast intent inside the app and an
                // EventBus event.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.iPass.OpenMobile.ClientIDReceived"));
                EventBus.getInstance().broadcast(new OMClientIDReceivedEvent());

                // A stored activated state of 3 resumes app services and leaves the stored state
                // unchanged; any other value is replaced with 2. A ConnectionException from resume
                // is only logged, and completion is still posted.
                boolean resume = activationState.getAppActivatedState() == 3;
                if (resume) {
                    try {
                        AppServices.resume(true);
                    } catch (ConnectionException e) {
                        Logger2.e(tag, e.getMessage());
                    }
                } else {
                    activationState.setActivatedState(2);
                }

                Logger2.i(tag, "setActivatedState=ACTIVATED_COMPLETE");

                // activation complete
                postMessage(4, null);
                // This ActivationType is the one in app.activation, not this class's private enum
                // of the same name.
                EventBus.getInstance().broadcast(new OMActivationEvent(app.activation.ActivationType.TOKEN, true, false));
                // Sets device status to 0 and asks AcaManager for a registration check, now that
                // the new credentials are stored.
                resetRegistration();
                postRequestDone(activationResponse);
                activationResponse = null;
            }
        }

        /**
         * End point of a run: the transition table has no exit from it, and no transition in the
         * table leads to ExitState.
         */
        class RequestDoneState extends ActivationBaseState {
            public RequestDoneState(StateMachine stateMachine) {
                super("RequestDoneState", stateMachine);
            }

            @Override
            public void onEnter() {
                super.onEnter();
                Logger2.i(tag, "RequestDoneState.onEnter");
            }

            @Override
            public void onExit() {
                super.onExit();
            }
        }

        class ExitState extends ActivationBaseState {
            public ExitState(StateMachine stateMachine) {
                super("ExitState", stateMachine);
            }
        }

        private IdleState mIdleState;
        private ActivationRequestProgressState mRequestProgressState;
        private ResponseDownloadState mResponseDownlodState;
        private RequestDoneState mRequestDoneState;
        private ExitState mExitState;


        /**
         * initializeTransitionTable refers to these fields, so they must be assigned before it
         * runs.
         */
        @Override
        protected void createStates() {
            mIdleState = new IdleState(this);
            mRequestProgressState = new ActivationRequestProgressState(this);
            mResponseDownlodState = new ResponseDownloadState(this);
            mRequestDoneState = new RequestDoneState(this);
            mExitState = new ExitState(this);
        }

        @Override
        public AbstractState getInitialState() {
            return mIdleState;
        }

        @Override
        public AbstractState getFinalState() {
            return mExitState;
        }

        /**
         * Each event moves from one source state only: the start event from IdleState, the
         * download event from the request state and the done event from the download state.
         */
        @Override
        protected void initializeTransitionTable() {
            addTransition(ActivationRequestStartEvent.class, mIdleState, mRequestProgressState);
            addTransition(ResponseDownloadEvent.class, mRequestProgressState, mResponseDownlodState);
            addTransition(ActivationRequestDoneEvent.class, mResponseDownlodState, mRequestDoneState);
        }

        /**
         * Dispatches on the exact event class, so a subclass of one of these events is not
         * matched. The three known events return true and anything else returns false.
         */
        @Override
        protected boolean onEvent(StateMachineEvent event) {
            boolean handled = false;
            Class eventClass = event.getClass();

            if (eventClass.equals(ActivationRequestStartEvent.class)) {
                handled = onActivationRequestStart();
            } else if (eventClass.equals(ResponseDownloadEvent.class)) {
                handled = onResponseDownloadEvent();
            } else if (eventClass.equals(ActivationRequestDoneEvent.class)) {
                handled = onRequestDone();
            }
            return handled;
        }

        private boolean onActivationRequestStart() {
            return true;
        }

        private boolean onResponseDownloadEvent() {
            return true;
        }

        private boolean onRequestDone() {
            return true;
        }

        @Override
        public String getOwnerName() {
            return null;
        }

    }


    /**
     * The data travels in the inherited payload field; ActivationRequestProgressState reads it
     * back with getPayload and checks its type.
     */
    private class ActivationRequestStartEvent extends StateMachineEvent {
        ActivationRequestStartEvent(ActivationType type, String url, String token) {
            super("ActivationRequestStartEvent");
            payload = new ActivationRequestPayload(type, url, token);
        }
    }

    class ResponseDownloadEvent extends StateMachineEvent {
        public ResponseDownloadEvent(ResponseDownloadType type, ActivationResponse activationResponse) {
            super("ResponseDownloadEvent");
            payload = new ResponseDownloadPayload(type, activationResponse);
        }
    }


    class ActivationRequestDoneEvent extends StateMachineEvent {
        public ActivationRequestDoneEvent(ActivationResponse activationResponse) {
            super("RequestDoneEvent");
            payload = new RequestDonePayload(activationResponse);
        }
    }

    private class ActivationRequestPayload extends State {
        private ActivationType activationType;
        private Credential credential;
        private String token;
        private String url;
        private StubActivation voucherData;

        ActivationType getActivationType() {
            return activationType;
        }

        ActivationRequestPayload(ActivationType activationType, String url, String token) {
            this.activationType = activationType;
            this.token = token;
            this.url = url;
        }

        public StubActivation getVoucherData() {
            return voucherData;
        }

        public Credential getCredential() {
            return credential;
        }

        public String getToken() {
            return token;
        }

        public String getUrl() {
            return this.url;
        }
    }

    /**
     * Carries the parsed reply and the download type into ResponseDownloadState.
     */
    class ResponseDownloadPayload extends State {
        private ActivationResponse activationResponse;
        private ResponseDownloadType responseDownloadType;

        public ResponseDownloadPayload(ResponseDownloadType type, ActivationResponse activationResponse) {
            responseDownloadType = type;
            this.activationResponse = activationResponse;
        }

        public ActivationResponse getActivationResponse() {
            return activationResponse;
        }

        public ResponseDownloadType getResponseDownloadType() {
            return responseDownloadType;
        }
    }

    class RequestDonePayload extends State {
        public RequestDonePayload(ActivationResponse response) {

        }
    }

    /**
     * Sends a new Message to the caller's handler, with what holding the outcome code and obj the
     * second argument, a status string or null. The comments at the call sites give the codes: 1
     * activation in progress, 2 download in progress, 4 activation complete, -1 error and -2 error
     * with an error code.
     */
    private void postMessage(int messageID, Object arg1) {
        Message message = new Message();
        message.what = messageID;
        message.obj = arg1;
        handler.sendMessage(message);
    }


    /**
     * Credentials returned by the server. onDownloadSucess stores user name, domain, prefix and
     * password in CredentialStore, and credType, activationEmail, secret and authToken as dynamic
     * credential data.
     */
    public static class Principal implements NonObfuscateable {
        // attribute names are according to the server response.
        private String userName;
        private String password;
        private String domain;
        private String prefix;
        private String authToken;
        private String activationEmail;
        private String secret;
        private String credType;

        public String getUserName() {
            return userName;
        }

        public String getPassword() {
            return password;
        }

        public String getDomain() {
            return domain;
        }

        public String getPrefix() {
            return prefix;
        }

        String getAuthToken() {
            return authToken;
        }

        public String getActivationEmail() {
            return activationEmail;
        }

        String getSecret() {
            return secret;
        }

        String getCredType() {
            return credType;
        }
    }

    /**
     * dialerId becomes the client ID saved through AppSettings.setClientID and announced to
     * listeners.
     */
    public static class ClientInfo implements NonObfuscateable {
        // attribute names are according to the server response.
        private String dialerId;

        public String getDialerId() {
            return dialerId;
        }
    }

    /**
     * Registration result read from the key dsRegisterResponse. Its status decides the registered
     * flag, and errCode, a primitive int, stays 0 when the key is absent.
     */
    public static class DSRegisterResponse implements NonObfuscateable {
        private String status;
        private String errMsg;
        private int errCode;

        int getErrCode() {
            return errCode;
        }

        public String getErrMsg() {
            return errMsg;
        }

        public String getStatus() {
            return status;
        }
    }

    /**
     * Top-level reply; status must be exactly "SUCCESS" for the download step to start.
     */
    public static class ActivationResponse implements NonObfuscateable {
        // attribute names are according to the server response.
        private String status;
        private Principal principal;
        private ClientInfo clientInfo;
        private Profile profile;
        private DSRegisterResponse dsRegisterResponse;

        public ClientInfo getClientInfo() {
            return clientInfo;
        }


        DSRegisterResponse getDSRegisterResponse() {
            return dsRegisterResponse;
        }

        Principal getPrincipal() {
            return principal;
        }

        public Profile getProfile() {
            return profile;
        }

        public String getStatus() {
            return status;
        }
    }

    /**
     * ResponseDownloadState reads only jobdata from it, as the source of the resource list.
     */
    public static class Profile implements NonObfuscateable {
        private String profileId;
        private String profileVersion;
        private String customerId;
        private JobData jobdata;
        private String pin;

        public String getCustomerId() {
            return customerId;
        }

        JobData getJobData() {
            return jobdata;
        }

        public String getPin() {
            return pin;
        }

        public String getProfileId() {
            return profileId;
        }

        public String getProfileVersion() {
            return profileVersion;
        }
    }


    /**
     * resources lists the files ResponseDownloadState downloads, in order.
     */
    public static class JobData implements NonObfuscateable {
        private String id;
        private String initiatedBy;
        private String statusRequired;
        private String date;
        private String service;
        private List<Resource> resources;

        public String getDate() {
            return date;
        }

        public String getID() {
            return id;
        }

        public String getInitiatedBy() {
            return initiatedBy;
        }

        public List<Resource> getResources() {
            return resources;
        }

        public String getService() {
            return service;
        }

        public String getStatusRequired() {
            return statusRequired;
        }
    }


    /**
     * One downloadable file: url is fetched, name picks the flag passed to processDownloadedData,
     * and compressed set to "true" requests extraction. ResponseDownloadState does not read
     * direction, signed or encrypted.
     */
    public static class Resource implements NonObfuscateable {
        private String url;
        private String name;
        private String direction;
        private String signed;
        private String encrypted;
        private String compressed;

        String getCompressed() {
            return compressed;
        }

        public String getDirection() {
            return direction;
        }

        public String getEncrypted() {
            return encrypted;
        }

        public String getName() {
            return name;
        }

        public String getSigned() {
            return signed;
        }

        public String getUrl() {
            return url;
        }
    }


    /**
     * Entry point for a token activation: replaces the stored handler, creates a new state machine
     * and posts the start event. The start event's move from IdleState into the request state
     * sends the POST.
     */
    void startTokenActivation(String url, String token, Handler handler) {
        Logger2.i(logTag, "starting token activate");
        this.handler = handler;
        stateMachine = new ActivationStateMachine(context, logTag);
        postActivationStart(ActivationType.TOKEN, url, token);
    }


    private void resetRegistration() {
        activationState.setDeviceStatus(0);
        AcaManager manager = AcaManager.getInstance(context);
        manager.doRegistrationCheck();
    }


    /**
     * Each post helper wraps its data in the matching event and posts it to the current
     * stateMachine, so none may run before startTokenActivation has created one.
     */
    private void postActivationStart(ActivationType type, String url, String token) {
        ActivationRequestStartEvent event = new ActivationRequestStartEvent(type, url, token);
        stateMachine.postEvent(event);
    }

    /**
     * Called from the request state after a "SUCCESS" reply; the event moves the machine into
     * ResponseDownloadState.
     */
    private void postResponseDownload(ResponseDownloadType downloadType, ActivationResponse activationResponse) {
        ResponseDownloadEvent responseDownloadEvent = new ResponseDownloadEvent(downloadType, activationResponse);
        stateMachine.postEvent(responseDownloadEvent);
    }

    /**
     * Called from onDownloadSucess; the event moves the machine from the download state into
     * RequestDoneState.
     */
    private void postRequestDone(ActivationResponse response) {
        ActivationRequestDoneEvent event = new ActivationRequestDoneEvent(response);
        stateMachine.postEvent(event);
    }

}
