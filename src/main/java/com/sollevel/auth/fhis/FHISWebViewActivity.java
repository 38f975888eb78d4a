/*
 * Works through a captive portal page in a WebView by replaying scripted FHIS actions. onCreate
 * reads the SSID, start URL, start action id and FhisData from the intent, starts a five-minute
 * timer and loads the URL. Every finished page is fetched again over HTTP, logged and broadcast.
 * Then either the next action chosen by the previous action's response rule is injected with
 * jQuery, or the page's first form is submitted. finishActivity broadcasts errorCode as the final
 * status, sets finished so later callbacks stop, cancels the timer and closes the activity. It is
 * reached from the timer, the 3-second check, load and SSL errors, form submission and the last
 * action.
 */
package com.sollevel.auth.fhis;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pridevo.unifi.R;
import app.connectivity.bus.EventBus;
import app.util.Logger2;
import app.util.StringUtils;
import app.connectivity.util.UserAgent;
import app.policy.AuthServiceRegistry;
import app.policy.SslErrorPolicy.SslErrorType;
import app.connectivity.profile.AppSettings;

import com.sollevel.auth.fhis.data.FhisAction;
import com.sollevel.auth.fhis.model.FhisActionResponse;
import com.sollevel.auth.fhis.data.FhisData;
import com.sollevel.auth.fhis.util.RegexMatcher;
import com.sollevel.events.OMFhisWebViewReqRespEvent;
import com.sollevel.events.OMFhisWebViewStatusEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

@SuppressLint("NewApi")
public class FHISWebViewActivity extends Activity {
	 /**
	  * Both durations are equal, so it acts as a one-shot timeout; onFinish ends the activity with
	  * whatever errorCode then holds.
	  */
	 private class TimeoutTimer extends CountDownTimer {

	        public TimeoutTimer(long millisInFuture, long countDownInterval) {
	            super(millisInFuture, countDownInterval);
	        }

	        @Override
	        public void onFinish() {
	            ConnectionLog.i(AUTH_FHIS_WEBVIEW, "FHISWebViewCountDown onFinish!");
	            finishActivity();
	        }

	        @Override
	        public void onTick(long millisUntilFinished) {
	        }
	    }
	 
	 /**
	  * Nulled by finishActivity after cancelling, so a later finish skips the cancel.
	  */
	 private TimeoutTimer timeoutTimer;
	 
	private String ssid;
	private String lastUrl;
	/**
	 * Used only to build the dump file names in writeToDisk.
	 */
	private String regex;
	/**
	 * Action id run on the first page when forms are not submitted directly.
	 */
	private String regexActionId;
	/**
	 * On page 1 this is regexActionId; on later pages nextActionId derives it from the previous
	 * action's response rule.
	 */
	private String currentActionId;
	/**
	 * Starts from the intent, or -1 if the extra is missing. It is overwritten with 22301 when no
	 * action is found, 22011 on a load error, and 22012 to 22014 on a refused SSL error, and it is
	 * sent as the final status.
	 */
	private int    errorCode;
	/**
	 * When true, every handled page submits its first form at once instead of running actions.
	 */
	private boolean submitFirstForm;
	/**
	 * Page 1 uses regexActionId and its response is not broadcast.
	 */
	private int pageCount;
	private FhisData fhisData;
	private WebView webView;
	/**
	 * Set by finishActivity; the page callback and the delayed check test it so nothing runs after
	 * finishing.
	 */
	private boolean finished;
	private static final String AUTH_FHIS_WEBVIEW ="OM.FHISWebViewActivity";
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Page sources are fetched on the UI thread, so allow everything.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy); 
		
		// 300000 ms is five minutes.
		timeoutTimer = new TimeoutTimer(300000, 300000);
		timeoutTimer.start();
		
		// Initialize view
		setContentView(R.layout.fhis_webview);

		Intent i = getIntent();
		if ( i != null )
		{
			ssid           = i.getStringExtra("ssid");
			lastUrl        = i.getStringExtra("lastUrl");
			submitFirstForm= i.getBooleanExtra("submitFirstForm", false);
			regex          = i.getStringExtra("regex");
			regexActionId  = i.getStringExtra("regexActionId");
			errorCode      = i.getIntExtra("errorCode", -1);
			
			fhisData = (FhisData) i.getSerializableExtra("jsFhisData");
			ConnectionLog.d(AUTH_FHIS_WEBVIEW, "mSsid = ", ssid);
			ConnectionLog.d(AUTH_FHIS_WEBVIEW, "mLastURL = ", lastUrl);
			ConnectionLog.d(AUTH_FHIS_WEBVIEW, "mToSubmitFirstForm = ", submitFirstForm);
			ConnectionLog.d(AUTH_FHIS_WEBVIEW, "mRegex = ", regex);
			ConnectionLog.d(AUTH_FHIS_WEBVIEW, "mRegexActionId = ", regexActionId);
			ConnectionLog.d(AUTH_FHIS_WEBVIEW, "mErrorCode = ", errorCode);
			if ( fhisData != null )
			{
				ConnectionLog.d(AUTH_FHIS_WEBVIEW, "mJsFhisData = ", fhisData.toString());
			}
		}

		webView = (WebView)findViewById(R.id.webkit);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// setSavePassword is called only on API 18 and lower.
		if( Build.VERSION.SDK_INT <= 18){
			webSettings.setSavePassword(true);
		}
		
		finished = false;
		webView.loadUrl(lastUrl);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (!finished) {
					pageCount++;
					ConnectionLog.d(AUTH_FHIS_WEBVIEW, "onPageFinished: url = ", url, ", page = ", pageCount);
					String html = null;
					
					// On any failure html stays null and the page is still handled with a null
					// source.
					try {
						html = fetchPageSource(url);
					} catch (IOException e) {
						ConnectionLog.e(AUTH_FHIS_WEBVIEW, "IOException:", e.getMessage());
					} catch (Exception e) {
						ConnectionLog.e(AUTH_FHIS_WEBVIEW, "Exception:", e.getMessage());
					}
					// fetchPageSource submits the first form, and so finishes, on a non-200
					// status; this stops further handling of that page.
					if (finished) {
						return;
					}
					
					ConnectionLog.d(AUTH_FHIS_WEBVIEW, "html=", html);

					// From page 2 on, each URL and its source are broadcast as a request/response
					// record.
					if (pageCount != 1) {
						String reqResp = formatResponse(url, html);
						broadcastReqResp(reqResp);
					}

					// The source is saved only when the log level is 3 or FHIS debug mode is on.
					if (html != null && (3 == Logger2.getLogLevel() 
							|| AppSettings.getInstance(getApplicationContext()).isFhisDebugModeON())) {
						writeToDisk(html, pageCount);
					}
					
					if (!submitFirstForm) {
						// Trace: with regexActionId "A", page 1 runs A, and page 2 runs whatever
						// A's rule returns for that page. This repeats until an action has no rule
						// or a rule yields null.
						if (pageCount == 1) {
							currentActionId = regexActionId;
						} else {
							currentActionId = nextActionId(currentActionId, html, url);
						}
						
						ConnectionLog.d(AUTH_FHIS_WEBVIEW, "ready to run actionId: ",currentActionId );
						// A missing id marks 22301, but the lookup below is still attempted.
						if ( StringUtils.isNullOrEmpty(currentActionId) )
						{
							errorCode = 22301;
						}
			
						FhisAction fhisAction = fhisData.getFhisAction(currentActionId);
						if ( fhisAction != null)
						{
							// jQuery is injected first because evaluateScript wraps each action in
							// $(document).ready.
							loadJquery(view);
							runAction(currentActionId, fhisAction);
							
						}
						else
						{
							ConnectionLog.i(AUTH_FHIS_WEBVIEW,"FhisAction is null, to submitFirstForm()");
							// With no action for the id, the first form is submitted and the
							// activity finishes with 22301.
							errorCode = 22301;
							submitFirstForm2();
						}

					} else {
						// The first page handled in this mode submits its form and finishes, so no
						// later page is processed.
						loadJquery(view);
						submitFirstForm2();
					}
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				ConnectionLog.e(AUTH_FHIS_WEBVIEW, "onReceivedError:", errorCode, description, failingUrl);
				// The qualified name is needed because the errorCode parameter hides the field.
				FHISWebViewActivity.this.errorCode = 22011;
				finishActivity();
			}
			
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				ConnectionLog.i(AUTH_FHIS_WEBVIEW,"onReceivedSslError");
				if (error != null) {
					ConnectionLog.e(AUTH_FHIS_WEBVIEW, "SslError:", error.toString());
				}
				
				// Expired maps to 22013/EXPIRED, untrusted to 22012/UNTRUSTED, and anything else
				// to 22014/INVALID.
				int currentError = -1;
				SslErrorType policyError = SslErrorType.NONE;

				switch (error.getPrimaryError()) {
				case SslError.SSL_EXPIRED:
					ConnectionLog.i(AUTH_FHIS_WEBVIEW,"SSL_EXPIRED");
					currentError = 22013;
					policyError = SslErrorType.EXPIRED;
					break;
				case SslError.SSL_UNTRUSTED:
					ConnectionLog.i(AUTH_FHIS_WEBVIEW,"SSL_UNTRUSTED");
					currentError = 22012;
					policyError = SslErrorType.UNTRUSTED;
					break;
				default:
					currentError = 22014;
					policyError = SslErrorType.INVALID;
					break;
				}

				// The registry decides per SSID and error type whether to proceed. If it refuses,
				// the load is cancelled and the mapped code becomes the final status.
				if (AuthServiceRegistry.getInstance().shouldProcessError(ssid, policyError)) {
					handler.proceed();
				} else {
					handler.cancel();
					FHISWebViewActivity.this.errorCode = currentError;
					ConnectionLog.e(AUTH_FHIS_WEBVIEW, "cancelling the request");
					finishActivity();
				}
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Every resume posts another delayed check.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Gives the page 3000 ms to load and run its action; the check runs later on the UI
		// thread, so the page callbacks can set finished meanwhile. If not, the web view is closed
		// with the current status.
		new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!finished) {
					ConnectionLog.w(AUTH_FHIS_WEBVIEW,"Timeout for fhis webview to loadJquery and submitFirstForm, calling finish on it");
					finishActivity();
				}
			}
		}, 3000);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Failures building or broadcasting the event are logged and swallowed, so page handling
	 * continues.
	 */
	private void broadcastReqResp(String reqResp) {
		try {
			OMFhisWebViewReqRespEvent evt = new OMFhisWebViewReqRespEvent(reqResp);
			EventBus.getInstance().broadcast(evt);
		} catch (Exception e) {
			ConnectionLog.e(AUTH_FHIS_WEBVIEW, "Exception", e.getMessage());
		}
	}

	private String formatResponse(String url, String html) {
		StringBuilder str = new StringBuilder("Resp : {");
		str.append("url:\"").append(url).append("\", ");
		str.append("pageSource: \"").append(html).append("\"}");
		return str.toString();
	}
	
	@SuppressLint("NewApi")
	private void submitFirstForm2() {
		// The script is only handed to the web view; finishActivity follows at once without
		// waiting for the submit.
		String jQueryStr = "$('form:first').submit();";
		evaluateScript(null, jQueryStr);
		
		ConnectionLog.i(AUTH_FHIS_WEBVIEW, "submitFirstForm(), postOMFhisWebViewStatusEvent, finish().");
		finishActivity();
	}
	
	@SuppressLint("NewApi")
	private void evaluateScript(String actionId, String jQueryStr) {
		String script = wrapInReady(jQueryStr);
	    ConnectionLog.i(AUTH_FHIS_WEBVIEW, "jQueryStr = ", script);

	    if (Build.VERSION.SDK_INT >= 19)
	    {
	    	webView.evaluateJavascript(script, null);
	    }else
	    {
	    	webView.loadUrl("javascript:" + script);
	    }
	    
		String reqStr = formatRequest(actionId, jQueryStr);
		broadcastReqResp(reqStr);
	}

	
	/**
	 * A rule of type "url" matches its regex against the new URL, and "content" against the page
	 * source, ignoring case in the type. A match returns the success id. Any other type, or no
	 * match, returns null.
	 */
	private String nextActionId(String currentActionId, String html, String url) {
		FhisAction fa = fhisData.getFhisAction(currentActionId);
		FhisActionResponse far = fa.getFhisActionResponse();
		if ( far == null)
		{
			ConnectionLog.i(AUTH_FHIS_WEBVIEW,"FhisActionResponse is null, hit the last page.");
			return null;
		}
		
		String rType = far.getmResponseType();
		String rRegex = far.getmResponseRegex();
		String actionIdIfExpectedMatches = far.getmResponseSuccessActionId();
		// The rule names no action for an unexpected page, so none runs and the first form is submitted.
		String actionIdIfUnexpectedMatches = null;

		ConnectionLog.i(AUTH_FHIS_WEBVIEW,far.toString());
		
		RegexMatcher rm = new RegexMatcher();
		boolean expectedMatches = false;
		
		if (rType != null)
		{
			if (rType.equalsIgnoreCase("url"))
			{
				expectedMatches = rm.foundRegexMatch(url, rRegex);
			}
			else if	(rType.equalsIgnoreCase("content"))
			{
				expectedMatches = rm.foundRegexMatch(html, rRegex);
			}
		}
		ConnectionLog.i(AUTH_FHIS_WEBVIEW,"expectedMatches=", expectedMatches);
		
		if (expectedMatches)
		{
			return actionIdIfExpectedMatches;
		}
		else
		{
			return actionIdIfUnexpectedMatches;
		}
	}
	
	
	/**
	 * Sends errorCode as it stands at the moment of the call.
	 */
	private void broadcastStatus() {
		try {
			OMFhisWebViewStatusEvent evt = new OMFhisWebViewStatusEvent(errorCode);
			EventBus.getInstance().broadcast(evt);
		} catch (Exception e) {
			ConnectionLog.e(AUTH_FHIS_WEBVIEW, "Exception", e.getMessage());
		}
	}
	
	private String readAsset(String scriptName) throws Exception {
		InputStream is = getAssets().open(scriptName);
		String ret = readStream(is);
		is.close();
		return ret;
	}
	
	/**
	 * Example: "$('form:first').submit();" becomes "$(document).ready(function() {
	 * $('form:first').submit();});", while null gives an empty string.
	 */
	private String wrapInReady(String scriptName) {
		StringBuilder sb = new StringBuilder();
		if (scriptName != null) {
			sb.append("$(document).ready(function() { ");
			sb.append(scriptName);
			sb.append("});");
		}
		return sb.toString();
	}
	
	/**
	 * The body is read before the status check, so it is returned even for a non-200 reply. The
	 * caller stops once the activity has already been told to finish.
	 */
	private String fetchPageSource(String urlStr)throws IOException {
		// A separate GET sent with the app's User-Agent, apart from the web view's own load of the
		// same URL.
		HttpClient httpClient = new DefaultHttpClient();
		// It runs on the UI thread, so a slow server ends it after 20 s, as the SDK's other clients do.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 20000);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 20000);
		int statusCode;
		String googleSearchResult;
		try {
			HttpGet httpGet = new HttpGet(urlStr);
			httpGet.setHeader("User-Agent", UserAgent.getUserAgent());
			HttpResponse response = httpClient.execute(httpGet);
			statusCode = response.getStatusLine().getStatusCode();
			
			googleSearchResult = EntityUtils.toString(response.getEntity());
		} finally {
			// Runs whether execute succeeds or throws, so the client's connections are always
			// released.
			httpClient.getConnectionManager().shutdown();
		}
		
		// Any status other than OK falls back to submitting the first form
		if (statusCode != HttpURLConnection.HTTP_OK) {
			ConnectionLog.i(AUTH_FHIS_WEBVIEW,"fetchContent statusCode=",statusCode, ", to submitFirstForm()");
			// The body is still returned; the caller sees finished and stops.
			submitFirstForm2();
		}
		return googleSearchResult;
	}

	/**
	 * An action with no response rule is the last one, so the activity finishes right after it is
	 * queued.
	 */
	private void runAction(String actionId, FhisAction fa) {
		String action = fa.getAction();
		FhisActionResponse far = fa.getFhisActionResponse();
		evaluateScript(actionId, action);
		if ( far == null)
		{
			ConnectionLog.i(AUTH_FHIS_WEBVIEW,"runAction to hit the final page, postOMFhisWebViewStatusEvent, finish().");
			finishActivity();
		}	
	}
	
	
	/**
	 * A null actionId leaves the quotes empty: Req : {ActionId:"", ActionPerformed: "..."}.
	 */
	private String formatRequest(String actionId, String actionPerformed) {
		StringBuilder str = new StringBuilder("Req : {");
		str.append("ActionId:\"");
		if ( actionId != null)
		{
			str.append(actionId);			
		}
		
		str.append("\", ");
		str.append("ActionPerformed: \"").append(actionPerformed).append("\"}");
		return str.toString();
	}

	@SuppressLint("NewApi") private void loadJquery(WebView webView)
	{
		ConnectionLog.d(AUTH_FHIS_WEBVIEW,"loadJquery");
		StringBuilder sb = new StringBuilder();
		String scriptStr = "";
		
		// If the asset cannot be read, the stack trace is printed and an empty script is injected.
		try {
			scriptStr = readAsset("scripts/jquery-2.1.3.min.js");
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		sb.append(scriptStr);
		
		if (Build.VERSION.SDK_INT >= 19)
	    {
			webView.evaluateJavascript(sb.toString(), null);
	    }else
	    {
			webView.loadUrl("javascript:" + sb.toString());
	    }
	}
	
	private String readStream(InputStream is) throws Exception 
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			// Every line, the last included, gets a trailing newline.
			sb.append(line).append("\n");
		}
		reader.close();
		return sb.toString();
	}
	
	/**
	 * Runs on its own thread so file output stays off the caller. Example: ssid "Cafe" with no
	 * regex on page 2 gives "Cafe__page_2.txt" before invalid characters are stripped. The file is
	 * in the private "Temp" directory, and FileWriter replaces any earlier file of that name.
	 */
	private void writeToDisk(final String content, final int page) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				String file = null;
				if (StringUtils.isNullOrEmpty(regex)) {
					file = ssid + "__page_" + page + ".txt";
				} else {
					file = ssid + "_" + regex + "_page_" + page + ".txt";
				}
				
				file = StringUtils.removeInvalidCharsOfFile(file);  
				ConnectionLog.d(AUTH_FHIS_WEBVIEW, "writeToDisk:  ", file);
				
				File f = new File(FHISWebViewActivity.this.getApplicationContext().getDir("Temp", MODE_PRIVATE), file);
				
				try {
					BufferedWriter bw = new BufferedWriter(new FileWriter(f));
					
					bw.write("");
					
					// Write the content
					bw.write(content);
					bw.close();
				} catch (IOException e) {
					ConnectionLog.e(AUTH_FHIS_WEBVIEW, "IOException", e.getMessage());
				}
			}
		};
		new Thread(runnable).start();
	}
	
	private void finishActivity() {
		// Broadcast the final status.
		broadcastStatus();
		finished = true;
		
		if ( timeoutTimer != null )
		{
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
		finish();
	}	
}
