/*
 * Runs the credential step of a GIS login as a state-machine state: on entry it clears its fields,
 * checks the LoginPayload, posts the form-encoded credentials to the login URL and then follows
 * the replies. Each HTTP reply is parsed into a GisInfo, and message types 100, 120 and 140 go to
 * a response-code switch. That switch polls again (code 201), retries once after a quick
 * rejection, or ends with an AuthSuccessEvt or AuthFailureEvt posted to the machine. Replies
 * without GIS tags are followed as redirects, up to a limit. The shared flags exited,
 * awaitingTimeout and pendingErrorCode decide whether polling keeps going, and whether a failure
 * is posted at once or held until onTimeout reports it.
 */
package com.sollevel.auth.gis.lookup;

import app.connectivity.util.Branding;
import app.core.util.ClientConfig;
import app.core.util.StopWatch;
import app.util.StringUtils;
import app.core.accumulator.AccumulatorEntry;
import com.app.apache.ApacheHttpClient;

import app.connectivity.profile.AppSettings;
import app.connectivity.profile.ConfigManager;

import com.sollevel.auth.flt2.payload.Flt2Payload;
import com.sollevel.auth.gc.payload.GcPollPayload;
import com.sollevel.auth.gis.events.AuthFailureEvt;
import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.message.GISMessageParser;
import com.sollevel.auth.gis.message.GisInfo;
import com.sollevel.auth.gis.payload.LoginPayload;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

import net.jalvovia.ClientFactory;
import net.jalvovia.HttpResponse2;
import client.core.net.http.HttpResponseCallback;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * State for Authentication.
 */

public class AuthenticateState extends GisState
{

	/**
	 * Spots a credential rejection that arrives within 3 seconds of the first post, so
	 * handleResponseCode can restart the login once instead of failing.
	 */
	private RetryTimer retryTimer = new RetryTimer();
	/**
	 * Counts non-GIS replies since reset(); the seventh one makes the count 7, which passes 6 and
	 * fails the login with 17502.
	 */
	private int redirectCount;
	/**
	 * Last LoginResultsURL from a pending (201) reply, reused by later polls and by retries after
	 * network errors; reset() sets it to an empty string, not null.
	 */
	protected String pollUrl;
	/**
	 * Taken from the LoginPayload in startAuthentication and passed to the HTTP client built in
	 * both postCredentials and postHttpRequest.
	 */
	private String[] tlsProtocols;
	// Set on exit or timeout; stops further polling retries
	private boolean exited;
	// When set, failures are saved and reported on state timeout
	private boolean awaitingTimeout = false;
	// Error code reported on state timeout, -1 if none
	private int pendingErrorCode = -1;

	
	
	/**
	 * Builds the login form body with each value URL-encoded; the username is trimmed and the
	 * password is not. If the password or username is null or empty, only an error is logged and
	 * an empty string is returned. The password is checked first, so when both are empty only the
	 * password error appears.
	 */
	private String buildPostData(String originationServer, String username, String password)
	{		
		StringBuilder postData = new StringBuilder();;
		
		if(password == null || password.length() == 0)
		{
			ConnectionLog.error(logTag, transactionId,"Password is empty!!");
		}
		else if (username == null || username.length() == 0)
		{
			ConnectionLog.error(logTag, transactionId,"Username is empty!!");	
		}
		else
		{	
			String encodedUsername = URLEncoder.encode(username.trim());
			String encodedPassword = URLEncoder.encode(password);
			
			postData.append("Password=");
			postData.append(encodedPassword);
			postData.append("&FNAME=0");
			postData.append("&button=Login");
			postData.append("&OriginatingServer=");
			postData.append(URLEncoder.encode(originationServer));
			postData.append("&UserName=");
			postData.append(encodedUsername);

			// The logged copy swaps the encoded password for three asterisks, or four when the raw
			// password is longer than 10 characters.
			logPostData(username, encodedUsername, postData.toString().replace(encodedPassword, (password.length() > 10) ? "****" : "***"));
		}
		
		return postData.toString();
	}
	
	/**
	 * Replaces each occurrence of the encoded username in the masked body with the raw username,
	 * then records the result as a PostData entry. Pattern.quote and Matcher.quoteReplacement make
	 * regex characters in either name match literally. Any exception is logged and no entry is
	 * added.
	 */
	private void logPostData(String replaceUserName, String userName, String postData)
	{
		try
		{
			postData = postData.replaceAll(Pattern.quote(userName), Matcher.quoteReplacement(replaceUserName));
			super.addLeafAccumulator(new AccumulatorEntry("PostData", postData));
		}
		catch (Exception ex)
		{
			ConnectionLog.error(logTag, transactionId,ex.getMessage());
		}
	}

	/**
	 * Handles a pending (201) reply by sleeping for the gateway's delay in seconds, then polling
	 * again. A delay of 5 blocks this thread for 5000 ms, and zero or less skips the sleep. An
	 * interrupt is logged and the poll still goes ahead.
	 */
	private void handleAuthPending(GisInfo gisSessionMessage)
	{
		int sleep = gisSessionMessage.getDelay();
		if (sleep > 0)
		{
			ConnectionLog.info(logTag, transactionId, "auth pending sleep value:", sleep);
			try
			{
				Thread.sleep(sleep * 1000);

			}
			catch (InterruptedException e)
			{
				// want to continue
				ConnectionLog.logDiagInfoEx(logTag, transactionId, "processAuthResponse Auth pending sleep interrupted");
			}
		}
		// A new LoginResultsURL replaces pollUrl and is remembered for later polls. Otherwise the
		// previous pollUrl is reused; with no URL seen yet (reset() sets it to ""), failures are held
		// until the state timeout.
		if (gisSessionMessage.getLoginResultsURL() != null)
		{
			ConnectionLog.logDiagInfoEx(logTag, transactionId, "processAuthResponse: Auth poll reply");
			pollUrl = gisSessionMessage.getLoginResultsURL();
			continuePolling(pollUrl);
		}else if (!StringUtils.isNullOrEmpty(pollUrl))
		{
			ConnectionLog.logDiagInfoEx(logTag, transactionId, "processAuthResponse: LoginResultsURL is null using URL from first Captcha poll for GIS Authentication result.");
			continuePolling(pollUrl);
		}
		else
		{
			ConnectionLog.logDiagInfoEx(logTag, transactionId, "processAuthResponse: LoginResultsURL not found");
			ConnectionLog.info(logTag, transactionId, "Waiting for state timeout");
			// No event is posted here; onTimeout reports 17301 unless a later handleAuthFailure
			// overwrites the saved code.
			awaitingTimeout = true;
			pendingErrorCode = 17301;
		}
	}
	
	private void handleAuthNotification(GisInfo gisInfo)
	{
		ConnectionLog.info(logTag, transactionId, "processing auth notification");
		handleResponseCode(gisInfo);
	}

	private void handleAuthPolling(GisInfo gisInfo)
	{
		ConnectionLog.info(logTag, transactionId, "processing auth polling");
		handleResponseCode(gisInfo);
	}

	/**
	 * Maps a GIS response code to the next step: 201 keeps polling, 50 posts success, codes 102,
	 * 105, 255 and 0 each go through handleAuthFailure with their own status, and any other code
	 * gets 17001. Code 100 is the only failure case that may retry or post its failure directly,
	 * skipping the timeout hold.
	 */
	private void handleResponseCode(GisInfo gisInfo)
	{
		int responseCode = gisInfo.getResponseCode();
		switch (responseCode)
		{
			case 201:
			{
				handleAuthPending(gisInfo);
				break;
			}
			case 50:
			{
				logLoginEnd("Login Success");
				notifyAuthSuccess(gisInfo);
				break;
			}
			case 100:
			{
				logLoginEnd("GIS Login Failed. Error Desc: Invalid credentials.");
				// A rejection within 3 seconds of the first post, with retry enabled, restarts the
				// whole login once. A second rejection never counts as quick, because failureCount
				// is already 1.
				if (this.retryTimer.isQuickFailure())
				{
					ConnectionLog.info(logTag, transactionId,
							"authentication failed within 3 seconds, retrying..");
					this.addLeafAccumulator(new AccumulatorEntry("DiagMessage", "authentication failed within 3 seconds, " +
																						"retrying authentication"));
					startAuthentication();
				}
				else
				{
					// The status depends on whether the current payload type reports a dynamic
					// password: 17505 if so, 17100 if not. Any other payload type counts as no
					// dynamic password. The failure is posted at once with the post-auth flag
					// true.
					boolean dynamicPwd = false;
					if(this.getPayload() instanceof LoginPayload)
						dynamicPwd = ((LoginPayload) this.getPayload()).hasDynPassword();
					else if(this.getPayload() instanceof GcPollPayload)
						dynamicPwd = ((GcPollPayload) this.getPayload()).hasDynPassword();
					else if(this.getPayload() instanceof Flt2Payload)
						dynamicPwd = ((Flt2Payload) this.getPayload()).hasDynPassword();
						
					int authStatus;
					if(dynamicPwd) authStatus = 17505;
					else authStatus = 17100;
					notifyAuthFailure(authStatus, true);
				}
			}
			break;

			case 102:
			{
				logLoginEnd("GIS login failed. Error Code: 102. Error Desc: Authentication server error/timeout.");
				handleAuthFailure(17102);
				break;
			}
			case 105:
			{
				logLoginEnd("GIS login failed. Error Code: 105. Error Desc: Network Administrator Error: No authentication server enabled.");
				handleAuthFailure(17105);
				break;
			}
			case 255:
			{
				logLoginEnd("gis gateway error");
				handleAuthFailure(17255);
				break;
			}
			case 0:
			{
				logLoginEnd("GIS login failed. Unexpected responseCode:" + responseCode);
				handleAuthFailure(17304);
				break;
			}
			default:
			{
				ConnectionLog.logDiagInfoEx(logTag, transactionId, "unknown response code", responseCode);
				handleAuthFailure(17001);
				break;
			}
		}
	}

	/**
	 * Message type 100 is not expected after credentials are posted, so it is logged and recorded
	 * as a diagnostic, but its response code is still handled as usual.
	 */
	private void handleUnexpectedMessage(GisInfo gisInfo)
	{
		String message = String.format("Unexpected GIS messageType:%d responseCode:%d after posting credentials",
				gisInfo.getMessageType(), gisInfo.getResponseCode());
		ConnectionLog.info(logTag, transactionId, message);
		addLeafAccumulator(new AccumulatorEntry("DiagMessage", message));
		handleResponseCode(gisInfo);
		
	}
	
	/**
	 * A null or empty URL fails with 17301 through handleAuthFailure, so while awaitingTimeout is
	 * set that code is only saved.
	 */
	protected void continuePolling(final String url)
	{
		if (StringUtils.isNullOrEmpty(url))
		{
			ConnectionLog.logDiagInfoEx(logTag, transactionId, "Error!!! No polling url.");
			handleAuthFailure(17301);
		}
		else
		{
			ConnectionLog.logDiagInfoEx(logTag, transactionId, "Polling url: ", url);
			addLeafAccumulator(new AccumulatorEntry("AuthPollURL",url));
			postHttpRequest(url, ClientConfig.RateSelector);
		}
	}

	/**
	 * Sends a request with no body and handles the outcome in callbacks, so each poll ends by
	 * calling continuePolling, processHttpResponse or a failure path rather than by returning a
	 * value.
	 */
	protected void postHttpRequest(final String url, final String requestRate)
	{
		ConnectionLog.logDiagInfoEx(logTag, transactionId, String.format("Performing HTTP request to %s", url));		
		ClientFactory factory = new ClientFactory();
		factory.getApacheInstance(requestRate, tlsProtocols).sendHttpRequest(url,
				0, null, new HttpResponseCallback()
				{
					@Override
					public void onSuccess(final HttpResponse2 result)
					{
						int responseCode = result.getResponseCode(); 
						ConnectionLog.info(logTag, transactionId, "HTTP code returned(continue auth polling): ", responseCode);
						addGisResponseDataToLoginInfoAccumulator("authpoll", result);
						// Any HTTP code other than 200 or 302 counts as a failed poll. A negative
						// code fails with 17001; any other code waits through handleDelay(4, 4)
						// and retries the same URL until the state has exited.
						if (responseCode != 200 && responseCode != 302)
						{
							ConnectionLog.error(logTag, transactionId, String.format(
									"GIS failure: HTTP code = %d", responseCode));
							addErrorTrace(String.valueOf(result.getResponseCode()), result.getResponseBody());
							if (responseCode < 0)
							{
								handleAuthFailure(17001);
							}
							//to avoid infinite loop when the auth states are abandoned ... 
							else if (!exited)
							{
								handleDelay(4, 4);
								ConnectionLog.info(logTag, transactionId, "continuing polling");
								continuePolling(url);
							}
						}
						else
						{
							
							processHttpResponse(result);
						}
					}
					
					@Override
					public void onError(final HttpResponse2 result)
					{
						int responseCode = result.getResponseCode();
						ConnectionLog.error(logTag, transactionId, String.format(
								"Http error. Code = %d", responseCode));						
						addGisResponseDataToLoginInfoAccumulator("authpoll", result);
						addErrorTrace(String.valueOf(responseCode), result.getThrowable().getMessage());
						// Codes -1 to -3 retry after handleDelay(4, 4) using pollUrl, not the URL
						// that failed, so a failed redirect falls back to the last
						// LoginResultsURL; if pollUrl is still empty, continuePolling reports
						// 17301. Code -4 fails with 23420 and any other code with 17001.
						switch (responseCode)
						{
							case -3:
							case -2:
							case -1:
							{
								//to avoid infinite loop when the auth states are abandoned ... 
								if (!exited)
								{
									handleDelay(4, 4);
									ConnectionLog.info(logTag, transactionId, "Continuing polling");
									continuePolling(pollUrl);
								}
								break;
							}
							case -4:
							{
								handleAuthFailure(23420);
								break;
							}
							default:
							{
								handleAuthFailure(17001);
							}
						}
					}
				});		
	}

	/**
	 * reset() must run before the first post so that counters, pollUrl and the flags from an
	 * earlier visit do not carry over.
	 */
	@Override
	public void onEnter()
	{
		super.onEnter();
		reset();
		startAuthentication();
	}
	
	/**
	 * Setting exited stops the retry branches in postHttpRequest from polling again after the
	 * machine has left this state.
	 */
	@Override
	public void onExit()
	{
		super.onExit();
		this.exited = true;
	}
	
	/**
	 * Reports the saved code if a failure was held while awaitingTimeout was set, otherwise 17504;
	 * the post-auth flag follows awaitingTimeout. Example: startAuthentication sets
	 * awaitingTimeout, a poll returns 102, handleAuthFailure saves 17102, and the timeout then
	 * posts AuthFailureEvt(17102) with the flag true.
	 */
	@Override
	public void onTimeout()
	{
		super.onTimeout();
		ConnectionLog.error(logTag, transactionId, "GIS authentication timeout occurred!");
		ConnectionLog.info(logTag, transactionId, "Waiting for timeout after Auth error = ", awaitingTimeout, ", ErrorCode = ", pendingErrorCode);
		int errorCode = (awaitingTimeout && pendingErrorCode != -1) ? 
						pendingErrorCode : 17504;
		notifyAuthFailure(errorCode, (awaitingTimeout ? true : false));						
		this.exited = true;
	}

	/**
	 * Records the parsed message, then dispatches on message type: 140 (polling) and 120
	 * (notification) both go to handleResponseCode, 100 is first logged as unexpected, and any
	 * other type fails with 17001.
	 */
	protected void processGISInfo(GisInfo gisInfo)
	{
		addLeafAccumulator(new AccumulatorEntry("GISMessage",gisInfo.toString()));
		ConnectionLog.info(logTag, transactionId, "received: ", gisInfo.toString());		
		int messageType = gisInfo.getMessageType();
		int responseCode = gisInfo.getResponseCode();
		ConnectionLog.info(logTag, transactionId, String.format("got GIS response code: %d", responseCode));

		switch (messageType)
		{
		case 100:
		{
			handleUnexpectedMessage(gisInfo);
			break;
		}
		case 140:
		{
			handleAuthPolling(gisInfo);
			break;
		}
		case 120:
		{
			handleAuthNotification(gisInfo);
			break;
		}
		default:
		{
			addErrorTrace("GIS Error", String.format(
					"Unknown GIS messageType:%d responseCode:%d", messageType, responseCode));
			logLoginEnd(String.format("GIS login failed, unhandled messageType:%d responseCode:%d",
					messageType, responseCode));
			handleAuthFailure(17001);
			break;
		}
		}
	}

	/**
	 * Parses the reply body into a GisInfo. A reply without GIS tags is passed to
	 * handleNonGisResponse and counted, and its redirect or meta-refresh URL is polled next. The
	 * seventh such reply fails with 17502, and a reply with no redirect URL fails with 17001.
	 */
	protected void processHttpResponse(HttpResponse2 result)
	{
		String response = result.getResponseBody();
		ConnectionLog.info(logTag, transactionId, "AP/Gateway response: ", Branding.getLogFilteredString(response, 1));
		
		GISMessageParser parser = new GISMessageParser(logTag);
		GisInfo gisInfo = parser.getGISInfo(response);
		
		if (gisInfo == null)
		{
			// handleNonGisResponse receives the count before this reply is added to it.
			handleNonGisResponse(result, response, redirectCount);
			
			redirectCount++;
			
			if (redirectCount > 6)
			{
				ConnectionLog.logDiagInfo(logTag, transactionId, "GIS failure, redirect count exceeded after posting user data!!!");
				handleAuthFailure(17502);
				return;
			}
			ConnectionLog.error(logTag,"GIS protocol error. GIS tags not found after posting credentials, will look for redirect/metarefresh");

			String redirLocation = parser.getRedirectURL(result);;

			if (StringUtils.isNullOrEmpty(redirLocation))
			{
				ConnectionLog.info(logTag, transactionId, "Protocol error, no redirect/metarefresh URL found after posting user data");
				handleAuthFailure(17001);
			}
			else
			{
				ConnectionLog.info(logTag, transactionId, "got redirect URL: " +	redirLocation);
				continuePolling(redirLocation);
			}
		}
		else
		{
			processGISInfo(gisInfo);
		}
	}

	/**
	 * While awaitingTimeout is set, each failure only overwrites pendingErrorCode, so the last one
	 * before the timeout is the one reported. Otherwise an AuthFailureEvt is posted at once with
	 * the post-auth flag false.
	 */
	protected void handleAuthFailure(final int error)
	{
		if(awaitingTimeout)
		{
			ConnectionLog.info(logTag, transactionId, "Will wait for state timeout. Saving ", error, " and waiting for timeout");
			pendingErrorCode = error;
		}
		else
		{
			notifyAuthFailure(error, false);
		}		
	}
	
	/**
	 * Records the result with status "0", then posts an AuthFailureEvt that carries this state's
	 * accumulator and the given post-auth flag.
	 */
	protected void notifyAuthFailure(final int error, boolean performPostAuthAmIOn)
	{
		ConnectionLog.info(logTag, transactionId, "Notifying authFailure with ", error);
		addAuthenticationResult(error, "0");				
		final AuthFailureEvt authFailure = new AuthFailureEvt(error);
		authFailure.setPerformPostAuthAmIOn(performPostAuthAmIOn);
		authFailure.setAccumulator(this.accumulator);
		postEvent(authFailure);
	}

	/**
	 * Success is recorded with status 17050 and "1"; the event carries the logoff and redirection
	 * URLs taken from the GIS reply.
	 */
	protected void notifyAuthSuccess(final GisInfo gisInfo)
	{
		String logoutUrl = gisInfo.getLogoffURL();
		String redirectionUrl = gisInfo.getRedirectionURL();
		addAuthenticationResult(17050, "1");
				
		final StateMachineEvent authSuccess = new AuthSuccessEvt(logoutUrl, 17050, redirectionUrl);
		authSuccess.setAccumulator(this.accumulator);
		postEvent(authSuccess);
	}

	/**
	 * POSTs the credential body to the login URL with connect and read timeouts set to 0. A 200 or
	 * 302 reply goes to processHttpResponse, and any other HTTP code fails with 17507. On
	 * transport errors, -4 posts 23420 directly and skips the timeout hold, -3 gives 17506, and
	 * any other code gives 17507.
	 */
	private void postCredentials(String originationServer, final String loginUrl, final String username, final String password, boolean hasDynPassword)
	{
		addLeafAccumulator(new AccumulatorEntry("LoginURL",loginUrl));
			
		final String postData = buildPostData(originationServer, username, password);
		// The body is logged here only for beta customers using a dynamic password.
		if(hasDynPassword && ConfigManager.getInstance(context).isBetaCustomer())
		{
			// the password is masked before logging
			String loggedPostData = (password == null || password.length() == 0) ? postData
					: postData.replace(URLEncoder.encode(password), "***");
			ConnectionLog.info(logTag, transactionId, "Login PostData: ", loggedPostData);
		}
			
		ClientFactory factory = new ClientFactory();
		ApacheHttpClient client = factory.getApacheInstance(ClientConfig.RateSelector, tlsProtocols);
		
		client.setConnectTimeout(0);
		client.setReadTimeout(0);
		client.sendHttpRequest(loginUrl, 1, postData, new HttpResponseCallback()
		{
			@Override
			public void onSuccess(final HttpResponse2 result)
			{
				int responseCode = result.getResponseCode(); 
				ConnectionLog.info(logTag, transactionId, "HTTP code returned(post user data): ", responseCode);
				addGisResponseDataToLoginInfoAccumulator("auth", result);
				if (responseCode != 200 && responseCode != 302)
				{
					ConnectionLog.error(logTag, transactionId, String.format(
							"GIS failure: HTTP code = %d", responseCode));
					addErrorTrace(String.valueOf(result.getResponseCode()), result.getResponseBody());
					handleAuthFailure(17507);
				}
				else
				{
					processHttpResponse(result);
				}
			}
			
			@Override
			public void onError(final HttpResponse2 result)
			{
				int responseCode = result.getResponseCode();
				ConnectionLog.error(logTag, transactionId, String.format(
						"Http error. Code = %d", responseCode));
				addGisResponseDataToLoginInfoAccumulator("auth", result);
				addErrorTrace(String.valueOf(responseCode), result.getThrowable().getMessage());
				switch (responseCode)
				{
					case -4:
					{
						notifyAuthFailure(23420, false);
						break;
					}	
					case -3:
					{
						handleAuthFailure(17506);
						break;
					}
					default:
					{
						handleAuthFailure(17507);
					}
				}	
			}
		});
	}

	/**
	 * Checks the LoginPayload before posting. A dynamic-password network with no valid client id
	 * fails with 23011, a missing login URL with 17300, and a non-https URL with 17503 unless
	 * insecure login is allowed; any other payload type fails with 17001. These checks run before
	 * awaitingTimeout is set, so on a first entry their failures are posted at once.
	 */
	private void startAuthentication()
	{
		if (getPayload() != null && getPayload() instanceof LoginPayload)
		{
			LoginPayload pmdPayload = (LoginPayload)getPayload();
			
			// if network can do dynamic password and client has valid clientId, then proceed
			// else fail notify!
			if(pmdPayload.hasDynPassword() && AppSettings.getInstance(context).getValidClientId() == null){
				ConnectionLog.error(logTag, transactionId, "Network can do dynamic password, but client has invalid dialer id");
				handleAuthFailure(23011);
				return;
			}

			if(StringUtils.isNullOrEmpty(pmdPayload.getLoginURL()))
			{
				ConnectionLog.logDiagInfoEx(logTag, transactionId, "LoginUrl is null/empty, so aborting login attempt");
				super.addLeafAccumulator(new AccumulatorEntry("LoginURL", "empty"));
				handleAuthFailure(17300);
				return;
			}
			String loginUrl = pmdPayload.getLoginURL().trim();
			tlsProtocols = pmdPayload.getTLSProtocols();
			// check the authentication url starts with "https://"
			boolean isSecureLogin = (loginUrl.toLowerCase(Locale.US)).startsWith("https://");
			boolean allowInSecureLogin = pmdPayload.getAllowedInSecureLogin();
			
			if(!isSecureLogin && !allowInSecureLogin){
				ConnectionLog.logDiagInfoEx(logTag, transactionId, "Non-https protocol being used, aborting login attempt");
				handleAuthFailure(17503);
				return;
			}

			String username = pmdPayload.getUsername();
			String password = pmdPayload.getPassword();
			String originationServer = pmdPayload.getOriginatingServer();
			this.retryTimer.setEnabled(pmdPayload.getAuthRetry());
			ConnectionLog.info(logTag, transactionId, "Logging in with NAI = ",Branding.obfuscateUsername(username, 2, true, context));
			// from here on, failures are held until the state timeout
			this.awaitingTimeout = true;
			postCredentials(originationServer, loginUrl, username, password, pmdPayload.hasDynPassword());		
			// the timer is not restarted on retries after a quick failure
			this.retryTimer.startTimer();
		}
		else
		{
			ConnectionLog.error(logTag, transactionId, "GIS failure, unexpected information during authentication.");
			handleAuthFailure(17001);
		}
	}

	private void logLoginEnd(String message){
		ConnectionLog.logDiagInfoEx(logTag, transactionId, message);
		ConnectionLog.logDiagInfoEx(logTag, transactionId, "***************************** LOGIN END *****************************\n");
	}
	
	/**
	 * Clears the state for each attempt; pollUrl becomes empty rather than null, which
	 * handleAuthPending treats as no URL seen yet.
	 */
	protected void reset()
	{
		this.retryTimer.reset();
		redirectCount = 0;
		pollUrl = "";
		awaitingTimeout = false;
		pendingErrorCode = -1;
		exited = false;
	}
	
	public AuthenticateState(StateMachine machine)
	{		
		this("AuthenticateState: ",machine);
	}

	public AuthenticateState(String stateName,StateMachine machine)
	{
		super(stateName, machine);
	}

	/**
	 * Allows at most one quick retry per reset: the first rejection with retry enabled raises
	 * failureCount to 1, after which startTimer does nothing and isQuickFailure returns false.
	 */
	private class RetryTimer
	{
		int failureCount;
		private boolean enabled = true;
		StopWatch timer = new StopWatch();
		
		void setEnabled(boolean setting)
		{
			enabled = setting;
		}
		
		void startTimer()
		{
			if (failureCount >= 1 )
			{
				return;
			}
			timer.start();
		}

		/**
		 * Swaps in a new stopwatch so the next attempt is timed from a fresh instance.
		 */
		public void reset()
		{
			failureCount = 0;
			timer = null;
			timer = new StopWatch();			
		}
		
		/**
		 * Stops the stopwatch and counts the first failure, returning true only if it came within
		 * 3 seconds. Example: a rejection 2 s after the post returns true, one after 5 s returns
		 * false, and every later call returns false. When retry is disabled it returns false
		 * without counting.
		 */
		boolean isQuickFailure()
		{
			if (! enabled ||  failureCount >= 1)
			{
				return false;
			}
			timer.stop();
			failureCount++;
			if ((failureCount == 1) && (timer.getElapsedTimeSecs() <= 3))
			{
				return true;
			}
			return false;
		}
	}
}
