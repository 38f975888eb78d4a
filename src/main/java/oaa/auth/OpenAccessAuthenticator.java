package oaa.auth;

import android.content.Context;

import app.connect.ConnectionManager;
import app.connect.Credentials;
import app.connectivity.profile.ConfigManager;
import app.connectivity.profile.CredentialStore;
import app.core.util.BackgroundTask;
import app.core.util.ClientConfig;
import app.util.StringUtils;
import app.wifi.connection.WifiNetwork;
import net.jalvovia.HttpResponse2;
import net.jalvovia.RequestHeaders;
import app.core.oaa.record.RecordPreferences;
import app.core.oaa.record.SessionRecordStore;
import app.core.oaa.record.SessionRecordUtils;
import app.core.oaa.request.RequestSender;

import com.google.gson.Gson;
import com.openmobile.aca.AcaDynamicPasswordJni;
import com.sollevel.auth.AuthCredentials;
import com.sollevel.demeter.SessionUsage;
import com.sollevel.demeter.UsageManager;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.oaa.data.AuthRequestParams;
import com.sollevel.oaa.data.OAAResponse;
import com.sollevel.oaa.data.SessionData;
import com.sollevel.oaa.data.SessionStopRequestParams;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Singleton class that takes care of all authentication related requests and response flow.
 * Also uploads stored authentication and session stop records in the background.
 */
public class OpenAccessAuthenticator implements ResponseCallback {

	/**
	 * The value -1 marks requests replayed from stored records. onResponse compares maxtry with it
	 * to skip recording a new session start, and SessionStopHandler never retries when both counts
	 * are -1.
	 */
	private int retryMarker = -1;

	private static OpenAccessAuthenticator instance;

	private final SessionUsage sessionUsage;

	private Context context;

	private RequestSender requestSender;

	private final SessionStopHandler stopHandler;

	/**
	 * Constructor that initializes member variable and creates the singleton instance
	 * @param context  Application context
	 */
	private OpenAccessAuthenticator(Context context) {
		this.context = context;

		RequestHeaders requestHeaders = new RequestHeaders();
		requestHeaders.addHeader("authkey", "YOUR_AUTH_KEY");
		requestSender = new RequestSender(ClientConfig.RateSelector, requestHeaders, this);

		sessionUsage = UsageManager.getInstance(this.context).getSessionUsageInstance();

		// Shares the first context that was given to SessionStopHandler.getInstance.
		stopHandler = SessionStopHandler.getInstance(context);
	}

	/**
	 * Returns singleton instance of the class.
	 * @param context  Application context
	 * @return Class instance
	 */
	public synchronized static OpenAccessAuthenticator getInstance(Context context) {
		if (instance == null) {
			instance = new OpenAccessAuthenticator(context);
		}
		return instance;
	}

	/**
	 * Call for building and scheduling a session stop call
	 * @param network WifiNetwork Currently connected network
	 * @param sessionId Unique id for which session stop is collected
	 * @param isRedirected Flag to indicate if this session was redirected or not
	 */
	public void collectSessionStopRecord(WifiNetwork network, String sessionId, boolean isRedirected) {

		// A value of -1 means no start was recorded, either because the auth was rejected or
		// because a stop was already built. Nothing is sent then.
		long startTime = SessionRecordStore.getInstance().getStartTime(RecordPreferences.getSessionStartData(context), sessionId);

		if(startTime != -1) {
			SessionStopRequestParams sessionStopRequestParams = buildSessionStopParams(network, sessionId);
			sendSessionStop(sessionId, sessionStopRequestParams, isRedirected);
		}
	}

	/**
	 * Implementation of onResponse from ResponseCallback interface to handle the HTTP response
	 * of an authentication request.
	 * Accepted and rejected requests remove the stored auth record; timeouts and unknown
	 * results store the request for a later upload.
	 */
	@Override
	public void onResponse(String responseStatus, String errLogMsg, String sessionID, String reqParam, int responseCode, int retryNow, int maxtry) {
		if (responseCode == 100) {

			switch (responseStatus) {
				case "accept":
					removeAuthRecord(sessionID);

					// Live auth requests are sent with maxtry 1 and replays with -1, so only live
					// sessions get a start time.
					if(maxtry != retryMarker) {
						// Record start time for final authentication, not fallback cases
						recordSessionStart(sessionID);
					}

					break;
				case "reject":
					// Rejects, remove auth and session stop records
					removeAuthRecord(sessionID);
					// A rejected session sends no stop, so any stored stop record is dropped as
					// well.
					stopHandler.removeSessionStopRecord(sessionID);

					break;
				case "oaaUnknown":
					// failed, just log the error and store the request for a later upload
					ConnectionLog.info("SMC.OAA.OpenAccessAuthenticator",errLogMsg);

					// The start time is recorded even when the result is unknown, so a session
					// stop can still be collected for this connection. The request is kept for a
					// later upload.
					if(maxtry != retryMarker) {
						recordSessionStart(sessionID);
					}

					// Store authentication failure
					storeAuthRecord(sessionID,reqParam);

					break;
				case "oaaTimeout":
					// failed due to timeout, just log the error and store the request for a later upload
					ConnectionLog.info("SMC.OAA.OpenAccessAuthenticator",errLogMsg);

					if(maxtry != retryMarker) {
						recordSessionStart(sessionID);
					}

					// Store authentication failure
					storeAuthRecord(sessionID,reqParam);

					break;
				default:
					break;
			}
		}
	}

	/**
	 * Call to perform pre-authentication flow when a WiFi connection becomes available
	 * Generates authorization parameters and sends them to OAA.
	 * @param network WifiNetwork Currently connected network
	 * @param sessionId Session unique id to differentiate every connection attempt
	 */
	public void performAuthRequest(WifiNetwork network, String sessionId) {
		String authRequestJson = buildAuthRequest(network, sessionId);
		String authUrl = ConfigManager.getInstance(context).getOaaAuthRequestURL();
		// Code 100 routes the reply to the auth branch of onResponse. Because maxtry 1 differs
		// from retryMarker, the session start is recorded.
		requestSender.sendHttpRequestSync(sessionId,authUrl,authRequestJson, 100,0,1,20);
	}

	/**
	 * Called when connection were connected - check records in preferences and upload all saved
	 * records for authentication and upload failed session stop.
	 */
	public synchronized void uploadFailedSessionRecords(){
		// The lock covers only starting the task; the upload itself runs on the background task.
		new BackgroundTask(new Runnable() {

			@Override
			public void run() {
				// Any exception ends the pass for all remaining sessions, and their records stay
				// stored.
				try {

					Iterator<String> keyItr = SessionRecordStore.getInstance().getPendingSessionIds(RecordPreferences.getRecord(context));

					if (keyItr != null) {
						ConnectionManager connectionManager = ConnectionManager.getInstance(context);

						while (keyItr.hasNext()) {

							String sessionId = keyItr.next();
							// The record is read again for each session because responses during
							// the loop rewrite it.
							SessionData sessionData = SessionRecordStore.getInstance().getSessionData(RecordPreferences.getRecord(context),sessionId);

							// If connection is still available
							if(connectionManager.isInitialized() && connectionManager.isWifiConnected()) {
								// This stays null when the record holds no auth parameters, so
								// that session's stop is sent without a new auth request.
								String oaaResponse = null;
								if(sessionData != null) {
									AuthRequestParams authRequestParams = sessionData.getAuthRequestParams();

									// Stored auth records carry no password, so it is recomputed
									// from the dialer id and counter saved with the record.
									if (authRequestParams != null) {
										// Compute authentication password
										authRequestParams.setPassword(computePassword(sessionData));

										ConnectionLog.info("SMC.OAA.OpenAccessAuthenticator","Call failed auth request", sessionId);
										ConnectionLog.info("SMC.OAA.OpenAccessAuthenticator","Auth Request Params", authRequestParams.getLogString());

										// The callback for this request removes the auth record on
										// accept. The stop retry below is held back for as long as
										// that record remains.
										HttpResponse2 response = sendAuthRequestWithRetry(new Gson().toJson(authRequestParams), sessionId,retryMarker,retryMarker);

										// Only if response is success and access is approved retry session stop call
										if (response != null && response.getResponseCode() == 200) {
											OAAResponse oaaResponseObj = new Gson().fromJson(response.getResponseBody(), OAAResponse.class);
											oaaResponse = oaaResponseObj.getStatus();
										} else {
											oaaResponse = "oaaFailure";
										}

									}

									if(oaaResponse == null || oaaResponse.contentEquals("accept")) {
										SessionStopRequestParams sessionStopRequestParams = sessionData.getSessionStopRequestParams();
										if (sessionStopRequestParams != null) {
											ConnectionLog.info("SMC.OAA.OpenAccessAuthenticator","Call failed session stop request", sessionId);
											ConnectionLog.info("SMC.OAA.OpenAccessAuthenticator","Session stop parameters", sessionStopRequestParams.getLogString());
											retrySessionStopRequest(sessionId, sessionStopRequestParams, retryMarker,retryMarker);
										}
									}
								}
							} else {
								ConnectionLog.error("SMC.OAA.OpenAccessAuthenticator","WiFi is not available canceling the upload");
								// Losing WiFi ends the whole pass, and the remaining records stay
								// stored for the next upload.
								break;
							}
						}
					}

				} catch (Exception e) {
					ConnectionLog.error("SMC.OAA.OpenAccessAuthenticator","Failed to upload session : "+e.getMessage());
				}

			}
		}).start();
	}

	/**
	 * Store session start time and reset traffic counter.
	 * @param sessionId Session unique id
	 */
	private void recordSessionStart(String sessionId){
		// The traffic counter restarts here, so the rx and tx in the session stop cover only this
		// session.
		sessionUsage.resetWiFiCounter();
		sessionUsage.updateWifiTrafficCounter();
		RecordPreferences.setSessionStartData(context, SessionRecordStore.getInstance().addStartTime(RecordPreferences.getSessionStartData(context),sessionId,System.currentTimeMillis()));
	}

	/**
	 * Method call for sending failed authentication attempts from record.
	 * It is retrying fallback for authentication failed attempt, it will not retry for session stop
	 * @param params Session record request data
	 * @param sessionId Session unique id
	 * @param retryNow Retry attempt value when to start retrying
	 * @param maxRetry Final retry on which all retry attempt to be completed
	 * @return HTTP response for the request
	 */
	private HttpResponse2 sendAuthRequestWithRetry(String params,String sessionId,int retryNow, int maxRetry){
		String requestURL = ConfigManager.getInstance(context).getOaaAuthRequestURL();
		return requestSender.sendHttpRequestSync(sessionId,requestURL,params, 100,retryNow,maxRetry,20);
	}

	/**
	 * Builds authentication parameters that we need to send.
	 * @param network WifiNetwork - Currently connected network
	 * @param sessionId Session unique id
	 * @return return formatted authentication request parameters
	 */
	private String buildAuthRequest(WifiNetwork network, String sessionId){

		// The SSID is sent as UTF-8 hex, and the BSSID loses its colons, so "aa:bb:cc:dd:ee:ff"
		// becomes "aabbccddeeff".
		String SSID = StringUtils.stringToUTF8Hex(network.getSSID());
		String tempBSSID = network.getBSSID();
		String BSSID = tempBSSID.replace(":","");
		// This is read before setAuthMethod below changes the same record, so the request carries
		// the method in effect before this call.
		String authReq = network.getCurrentAuthRecord().getAuthMethod().toString();
		long timestmap = System.currentTimeMillis();
		// The time sent is formatted in UTC, independent of the device time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String timeSent = sdf.format(timestmap);

		ConnectionManager connectionManager =	ConnectionManager.getInstance(context);

		Credentials credentials = connectionManager.getCredentials(network);

		String ampEncryptedSessionAmpKey = connectionManager.getISEELPublicKey();
		String amPublicKeyVersion = connectionManager.getISEELKeyVersion();
		String amPublicKeyAlgo = connectionManager.getISEELAlgorithm();

		// Only the NAI and PASSWORD entries of this map are read after getAuthCreds.
		HashMap<String, String> nai = new HashMap();

		AuthCredentials authCredentials = network.getCurrentAuthRecord();
		// These setters act on the record returned by getCurrentAuthRecord, and getAuthCreds reads
		// that record afterwards.
		authCredentials.setRequiresNAI(true);
		authCredentials.setNetworkUSIDEnabled(true);
		authCredentials.setAuthMethod(ConfigManager.getInstance(context).getAuthFormat(""));

		connectionManager.getAuthCreds(authCredentials, sessionId, credentials, nai, ampEncryptedSessionAmpKey, amPublicKeyVersion, amPublicKeyAlgo);

		String NAI = nai.get("NAI");

		String remotePassword;
		// With dynamic passwords the PASSWORD entry of the map is used; otherwise the stored plain
		// password is used.
		if (CredentialStore.getInstance(context).canDoDynamicPasswordAuth()){

			remotePassword = nai.get("PASSWORD");
		}
		else
		{
			remotePassword = CredentialStore.getInstance(context).getPassword();
		}

		return createAuthRequestJson(sessionId, SSID, BSSID,authReq,timeSent,NAI,remotePassword);
	}

	/**
	 * Builds the session stop parameters for a session and removes its stored start time.
	 * This information is required for network usage and user authorization tracking
	 * @param network WifiNetwork Currently connected network for which parameters are being generated
	 * @param sessionId String Session unique id
	 * @return SessionStopRequestParams Corresponding model object containing all information
	 */
	private SessionStopRequestParams buildSessionStopParams(WifiNetwork network, String sessionId){
		String SSID = StringUtils.stringToUTF8Hex(network.getSSID());
		String tempBSSID = network.getBSSID();
		String BSSID = tempBSSID.replace(":","");
		String authReq = network.getCurrentAuthRecord().getAuthMethod().toString();
		long timestamp = System.currentTimeMillis();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String timeSent = sdf.format(timestamp);

		// The start time is read before it is removed, so a second collect for the same session
		// finds -1 and sends nothing.
		long startTime = SessionRecordStore.getInstance().getStartTime(RecordPreferences.getSessionStartData(context), sessionId);

		// remove the stored start time of the session
		RecordPreferences.setSessionStartData(context, SessionRecordStore.getInstance().removeStartTime(RecordPreferences.getSessionStartData(context), sessionId));

		long timeConnected = 0;
		// A missing or non-positive start gives a duration of 0. For example, a start of 1,000,000
		// ms and a current time of 1,065,500 ms give 65,500 ms, truncated to 65 s.
		if(startTime>0){
			timeConnected = timestamp-startTime;
			timeConnected = timeConnected/1000;
		}

		ConnectionManager connectionManager =	ConnectionManager.getInstance(context);

		Credentials credentials = connectionManager.getCredentials(network);

		String ampEncryptedSessionAmpKey = connectionManager.getISEELPublicKey();
		String amPublicKeyVersion = connectionManager.getISEELKeyVersion();
		String amPublicKeyAlgo = connectionManager.getISEELAlgorithm();

		HashMap<String, String> nai = new HashMap();

		AuthCredentials authCredentials = network.getCurrentAuthRecord();
		authCredentials.setRequiresNAI(true);
		authCredentials.setNetworkUSIDEnabled(true);
		authCredentials.setAuthMethod(ConfigManager.getInstance(context).getAuthFormat(""));

		connectionManager.getAuthCreds(authCredentials, sessionId, credentials, nai, ampEncryptedSessionAmpKey, amPublicKeyVersion, amPublicKeyAlgo);

		String NAI = nai.get("NAI");

		// rx and tx count the traffic since the last reset in recordSessionStart.
		return createSessionStopParams(sessionId,SSID,BSSID,authReq,timeSent,timeConnected,NAI, sessionUsage.getWifiSessionRx(), sessionUsage.getWifiSessionTx());
	}

	/**
	 * Private function creates the auth web service schema; this could change and needs to be
	 * updated accordingly.
	 * @param sessionId Session unique id
	 * @param ssidHex SSID of connected network
	 * @param bssid BSSID of connected network
	 * @param authMethod  Authentication credential information on formatting real id
	 * @param timestamp Timestamp for authentication
	 * @param realId Real identity of user
	 * @param password Password generated
	 * @return String value of JSON request parameters
	 */
	String createAuthRequestJson(final String sessionId, final String ssidHex, final String bssid, final String authMethod,
								 final String timestamp, final String realId, final String password) {

		AuthRequestParams params = new AuthRequestParams(sessionId, ssidHex, bssid, authMethod,
				timestamp, realId, password);

		ConnectionLog.info("SMC.OAA.OpenAccessAuthenticator", "Generated auth parameter");
		ConnectionLog.info("SMC.OAA.OpenAccessAuthenticator","Auth Request Params", params.getLogString());

		// This JSON comes back as reqParam in onResponse and is parsed again by storeAuthRecord.
		return new Gson().toJson(params);
	}

	/**
	 * Function to calculate password for authentication
	 * @param sessionData Stored session data the password is computed for
	 * @return Dynamic or plain password for the authentication request
	 */
	private String computePassword(SessionData sessionData){
		CredentialStore credentialStore = CredentialStore.getInstance(context);

		String acaSecret = credentialStore.getAcaSecret();

		String userAuthToken = credentialStore.getAcaUserAuthToken();

		AcaDynamicPasswordJni.Platform platform = AcaDynamicPasswordJni.Platform.eANDROID;

		String deviceId = sessionData.getDialerId();

		String dialerCounter = sessionData.getDialerCounter();

		String dynamicPassword;

		//password can be dynamic password or a plain password
		if (CredentialStore.getInstance(context).canDoDynamicPasswordAuth()) {
			String signatureType = SessionRecordUtils.getPrefixFromSessionId(sessionData.getSessionId());
			// Session ids with the prefix "1M" use the OTP variant. Any other prefix, or a missing
			// one, uses the dynamic password.
			if (!StringUtils.isNullOrEmpty(signatureType) && signatureType.equals("1M")) {
				// This uses the dialer counter and id saved with the record, not the current ones.
				dynamicPassword = (new AcaDynamicPasswordJni()).getOTPPassword(userAuthToken, acaSecret, platform.getValue(), dialerCounter, deviceId);
			}
			else {
				dynamicPassword = (new AcaDynamicPasswordJni()).getDynamicPassword(userAuthToken, acaSecret, platform.getValue(), dialerCounter, deviceId);
			}
		} else {
			dynamicPassword = CredentialStore.getInstance(context).getPassword();
		}

		return dynamicPassword;
	}

	/**
	 * Method to store Authentication attempt for failed authentication.
	 * @param sessionId session unique id to identify saved record
	 * @param requestParams Request parameters to part out when updating
	 */
	private void storeAuthRecord(String sessionId,String requestParams){
		// store without password
		AuthRequestParams authRequestParams = new Gson().fromJson(requestParams,AuthRequestParams.class);
		authRequestParams.setPassword(null);

		ConnectionManager connectionManager = ConnectionManager.getInstance(context);

		// The dialer id and counter at storage time are saved with the record, and computePassword
		// uses them when the record is replayed.
		String newValue = SessionRecordStore.getInstance().addAuthRequestParams(RecordPreferences.getRecord(context),sessionId,authRequestParams, connectionManager.getDialerId(),connectionManager.getDialerCounter());
		if(newValue!=null && RecordPreferences.setRecord(context, newValue)) {
			// The size check runs only after the record is written.
			SessionRecordUtils.checkRecordSizeExceeded(context,newValue);
			ConnectionLog.info("SMC.OAA.OpenAccessAuthenticator", "Added auth record in preference : " + sessionId);
		}
	}

	/**
	 * Method to remove authentication attempt record once it is confirmed.
	 * @param sessionId session unique id to identify saved record
	 */
	private void removeAuthRecord(String sessionId){
		String newValue = SessionRecordStore.getInstance().removeAuthRequestParams(RecordPreferences.getRecord(context),sessionId);
		if(newValue != null && RecordPreferences.setRecord(context, newValue)) {
			ConnectionLog.info("SMC.OAA.OpenAccessAuthenticator", "Removed auth record in preference : " + sessionId);
		}
	}

	/**
	 * Call to send session stop request to OAA via SessionStopHandler.
	 * Received session stop parameters will be recorded, so this can be called to resume upload
	 * @param sessionId Session unique id
	 * @param sessionStopRequestParams Parameters for session stop call
	 * @param isRedirected Flag to record this connection redirection.
	 */
	private void sendSessionStop(String sessionId, SessionStopRequestParams sessionStopRequestParams, boolean isRedirected){
		// The params are serialized here and parsed back by SessionStopHandler before being
		// stored.
		stopHandler.reportSessionStop(new Gson().toJson(sessionStopRequestParams),sessionId,isRedirected);
	}

	/**
	 * Method to retry sending session stop record.
	 * @param sessionId Session unique id
	 * @param sessionStopRequestParams Parameters for call to be sent
	 * @param retryNum attempt value to start retrying
	 * @param maxRetry attempt value to finally end sending
	 */
	private void retrySessionStopRequest(String sessionId, SessionStopRequestParams sessionStopRequestParams, int retryNum, int maxRetry){
		stopHandler.retrySessionStop(new Gson().toJson(sessionStopRequestParams),sessionId,retryNum,maxRetry);
	}

	/**
	 * Create session stop parameter request model object
	 * @param sessionId Session unique id
	 * @param ssidHex SSID of connected network
	 * @param bssid BSSID of connected network
	 * @param authMethod Authentication technique
	 * @param timestamp Timestamp of authentication
	 * @param sessionDuration Session duration in seconds
	 * @param realId User identifiable code
	 * @param rxBytes Traffic received during this session
	 * @param txBytes Traffic sent during this session
	 * @return Instance of SessionStopRequestParams 
	 */
	SessionStopRequestParams createSessionStopParams(final String sessionId, final String ssidHex, final String bssid,
										 final String authMethod, final String timestamp, final long sessionDuration,
										 final String realId, final long rxBytes, final long txBytes) {

		SessionStopRequestParams params =
				new SessionStopRequestParams(sessionId, ssidHex, bssid, rxBytes, txBytes, sessionDuration,
						authMethod, timestamp, realId);


		ConnectionLog.info("SMC.OAA.OpenAccessAuthenticator","Generated session stop parameters");
		ConnectionLog.info("SMC.OAA.OpenAccessAuthenticator","Session stop parameters",params.getLogString());


		return params;
	}

}
