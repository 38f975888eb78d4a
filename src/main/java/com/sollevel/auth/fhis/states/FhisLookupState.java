package com.sollevel.auth.fhis.states;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sollevel.auth.fhis.FHISWebViewActivity;
import com.sollevel.auth.fhis.data.FhisData;
import com.sollevel.auth.fhis.data.FhisDataSource;
import com.sollevel.auth.fhis.data.FhisDatabase;
import com.sollevel.auth.fhis.events.AuthenticateEvt;
import com.sollevel.auth.fhis.events.LookupFailedEvt;
import com.sollevel.auth.fhis.events.TestAmIOnReqEvt;
import com.sollevel.auth.fhis.util.RegexMatcher;
import com.sollevel.auth.fhis.payloads.WifiPayload;
import com.sollevel.events.OMFhisWebViewReqRespEvent;
import com.sollevel.events.OMFhisWebViewStatusEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

import app.core.util.ClientConfig;
import app.util.StringUtils;
import app.core.accumulator.Accumulator;
import app.core.accumulator.AccumulatorEntry;
import app.connectivity.bus.EventBus;
import app.events.EventSubscriber;
import net.jalvovia.ClientFactory;
import net.jalvovia.HttpResponse2;
import client.core.net.http.HttpResponseCallback;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * Finds the captive landing page by following 302 redirects and META refresh tags, starting from
 * the lookup URL. It then picks an FHIS action: an HTTP action posts AuthenticateEvt, while a JS
 * action or no match opens FHISWebViewActivity. The activity's status event later requests the
 * AmIOn test.
 */
public class FhisLookupState extends FhisBaseState {

    private String lastUrl;
    private int    redirectCount;
    private String ssid, bssid;
    private Context context;
    private Accumulator actionsAccumulator;
    private Accumulator fhisAccumulator;
    private int queueIndex;
    /**
     * Queue keys become fhisActionsQueueIndex1, fhisActionsQueueIndex2, and so on, since
     * queueIndex starts at 1.
     */
    private String queueIndexKey = "fhisActionsQueueIndex";
    private FhisDataSource fhisData;
    private boolean hasFhisData = false;

    /**
     * Created once and reused. They are subscribed on every enter and unsubscribed on exit or
     * timeout.
     */
    private StatusListener statusListener = new StatusListener();
    private ReqRespListener reqRespListener = new ReqRespListener();

    public FhisLookupState(Context context, StateMachine sm) {
        super("FHISLookupState: ", sm);
        this.context = context;
    }

    private String getResponseBody(HttpResponse2 response) {
        String body = null;
        if (response != null)
            body = response.getResponseBody();
        return body;
    }


    private void notifyLookupFailure(int errorCode)
    {
        // Records the code as the authentication result with status "0", then posts
        // LookupFailedEvt carrying the FHIS accumulator.
        addAuthenticationResult(errorCode, String.valueOf(0));
        StateMachineEvent evt = new LookupFailedEvt(errorCode);
        evt.setAccumulator(fhisAccumulator);
        super.postEvent(evt);
    }

    /**
     * Extract the META Refresh URL from the webpage contents.
     *
     * @param webpage the page source
     * @return the refresh URL, or null if there is none
     *
     * The webpage can contain multiple META elements as follows:
     *
     *   <META http-equiv="Content-Type" content="text/html; charset=iso-8859-1">
     *   <META HTTP-EQUIV="Pragma" CONTENT="no-cache">
     *   <META HTTP-EQUIV="Expires" CONTENT="-1">
     *
     * We want to extract the URL if it exists.
     */
    public String getMetaRefreshUrl(String webpage)
    {
        // Returns the first refresh URL in document order; later META tags are ignored.
        if (webpage == null)
            return null;

        // Store all META elements here

        ArrayList <String> tagList = extractMetaTags(webpage);
        String url;

        for (String metaTag : tagList) {
            if ((url = getUrl(metaTag)) != null)
                return url;
        }
        return null;
    }

    public String getUrl(String tagElement)
    {
        String url;
        String lcTag = tagElement.toLowerCase();
        boolean isMetaRefresh = lcTag.contains("http-equiv") &&
                lcTag.contains("refresh") &&
                lcTag.contains("content");
        if (isMetaRefresh)
        {
            // Look for the embedded URL
            int urlStart = lcTag.indexOf("url=");
            if (urlStart != -1)
            {
                int end = lcTag.indexOf("\"", urlStart);
                if (end == -1)
                    end = lcTag.indexOf(">", urlStart);
                if (end != -1)
                {
                    // The URL starts at this point
                    int begin = urlStart + 4;
                    url =  tagElement.substring(begin, end);
                    return url;
                }
            }
        }
        return null;
    }


    @Override
    public void onEnter() {
        super.onEnter();
        // Reset on every entry, so each lookup gets a fresh redirect budget and starts from the
        // configured lookup URL.
        redirectCount = 0;
        lastUrl = super.getLookUpUrl();
        fhisAccumulator = super.getFhisAccumulator();
        // Cleared so a new run does not append to the previous run's queue; ReqRespListener builds
        // a new one on its first event.
        actionsAccumulator = null;

        // If the payload is not a WifiPayload, ssid and bssid keep their values from the previous
        // entry.
        if (getPayload() instanceof WifiPayload)
        {
            WifiPayload wpay = (WifiPayload) getPayload();
            ssid = wpay.getSsid();
            bssid = wpay.getBssid();
        }
        
        // Looked up by SSID. Null sends the landing page to the web view with code 22101.
        fhisData = FhisDatabase.getInstance(context).getFhisData(ssid);
        hasFhisData = false;
        if (fhisData != null) {
            hasFhisData = true;
            // Any non-null data is cast to FhisData to record its raw configuration.
            fhisAccumulator.addLeafAccumulator(new AccumulatorEntry("fhisconfig",
                    ((FhisData) fhisData).getRawData()));
        }

        // A null payload fails the lookup with 17001 inside startLookup. The listeners are
        // subscribed afterwards either way.
        startLookup(getPayload() instanceof WifiPayload ? (WifiPayload) getPayload() : null);
        //Subscribing to receive events from FHISWebViewActivity.
        EventBus.getInstance().subscribe(OMFhisWebViewStatusEvent.class, statusListener);
        EventBus.getInstance().subscribe(OMFhisWebViewReqRespEvent.class, reqRespListener);
    }

    @Override
    public void onExit() {
        super.onExit();
        //Unsubscribe the status and request/response event listeners.
        EventBus.getInstance().unsubscribe(statusListener);
        EventBus.getInstance().unsubscribe(reqRespListener);
    }

    @Override
    public void onTimeout() {
        super.onTimeout();
        ConnectionLog.i(logTag, transactionId, "Timeout during lookup state");
        // Unsubscribing here too means a web view event arriving after the timeout no longer
        // requests an AmIOn test.
        EventBus.getInstance().unsubscribe(statusListener);
        EventBus.getInstance().unsubscribe(reqRespListener);
        notifyLookupFailure(22010);
    }

    private void addQueueItem(String action)
    {
        // Each entry takes the current index and then advances it, so entries stay in arrival
        // order.
        actionsAccumulator.
                addLeafAccumulator(new AccumulatorEntry (queueIndexKey + queueIndex, action));
        queueIndex++;
    }


    /**
     * Process meta-refresh information.
     *
     * @param metaUrl the url extracted from the meta refresh element
     */
    private void applyMetaRefresh(String metaUrl)
    {
        // Resolved against the current lastUrl, so relative refresh targets work. If resolution
        // fails, lastUrl becomes null.
        ConnectionLog.i(logTag, transactionId, "Found MetaRefresh URL:", metaUrl);
        // Resolve lastURL to deal with relative url
        lastUrl = resolveUrl(metaUrl);
    }

    //This method decides whether the landing page requires the first form to be submitted
    //Or js needs to be executed or HTTP needs to be executed.
    private void processLandingPage(String pageSource) {

        ConnectionLog.d(logTag, transactionId, "get to the landing page, processFhisLogin");

        // Outcomes: a matching JS action opens the web view without a form submit, and a matching
        // HTTP action posts AuthenticateEvt. With no match or no data, the web view submits the
        // first form, with code 22201 or 22101.
        if (hasFhisData) {
            RegexMatcher regexFinder = new RegexMatcher();
            RegexMatcher.RegexMatch match = regexFinder.getRegexActionMatch((FhisData) fhisData, pageSource);
            //Finding out if the landing page matches the regex in fhis database
            if (match != null) {
                String regex = match.getRegex();
                String actionId = match.getActionId();
                fhisAccumulator.addLeafAccumulator(new AccumulatorEntry("regexMatch", Boolean.toString(true)));
                fhisAccumulator.addLeafAccumulator(new AccumulatorEntry("regex", regex));
                ConnectionLog.i(logTag, transactionId, regex,
                        "matches regex in fhisdatabase, blobId is ", actionId);
                ConnectionLog.i(logTag, transactionId, String.format("FHISData : %s", fhisData.toString()));
                // The type is compared ignoring case. For any other type the error is only logged
                // and no event is posted from here.
                String actionType = ((FhisData) fhisData).getFhisAction(actionId).getActionType();
                if (actionType.equalsIgnoreCase("js")) {
                    // -1 is passed when the action id is present; an empty id passes 22301.
                    int errorCode = -1;
                    if (StringUtils.isNullOrEmpty(actionId)) {
                        errorCode = 22301;
                    }                    
                    launchWebView(false, regex, actionId, errorCode);
                } // if actionType == js
                else if (actionType.equalsIgnoreCase("http")) {
                    StateMachineEvent evt = new AuthenticateEvt(actionId, fhisData);
                    evt.setAccumulator(fhisAccumulator);
                    super.postEvent(evt);
                } // else actionType == http                
                else {                    
                    ConnectionLog.e(logTag, transactionId, String.format("Invalid actionType = %s", actionType));
                }                    
            } // if regex match is found 
            else {
                // find match failed, submit form
                ConnectionLog.i(logTag, transactionId, "regex not found, submit the first form");
                // A null regex and action id tell the web view to submit the first form; 22201
                // means data existed but nothing matched.
                launchWebView(true, null, null, 22201);
            }
        } // if has fhis data
        else {
            // No FHIS data exists for this SSID
            ConnectionLog.i(logTag, transactionId, ssid,
                    " does not exist in fhis database, submit the first form");
            launchWebView(true, null, null, 22101);
        }

    }

    /**
     * Follow a redirect response.
     *
     * @return true if lastUrl now holds the redirect target, false if the lookup failed
     */
    private boolean handleRedirect (HttpResponse2 response) {
        // Pre-increment: six redirects are followed, and the seventh fails with 17502.
        if (++redirectCount > 6) {
            ConnectionLog.i(logTag, transactionId, "FHIS failure, redirect count exceeded!!!");
            notifyLookupFailure(17502);
            return false;
        }

        // Obtain the redirect URL
        RegexMatcher regexFinder = new RegexMatcher();
        // The target may come from the Location header or from a META refresh in the body.
        String redirectUrl = regexFinder.getHeaderORMetaRefreshURL(response);
        if (StringUtils.isNullOrEmpty(redirectUrl)) {
            ConnectionLog.i(logTag, transactionId, "Error: 302 Location header not found");
            notifyLookupFailure(17302);
            return false;
        }

        // The target is resolved against the previous URL, so relative Location values work; a
        // failed resolution leaves lastUrl null.
        ConnectionLog.i(logTag, transactionId,
                "Found redirect URL:", redirectUrl);
        // Resolve lastURL to deal with relative url
        lastUrl = resolveUrl(redirectUrl);
        if (lastUrl == null) {
            notifyLookupFailure(17302);
            return false;
        }
        return true;
    }

    private void startLookup(WifiPayload wifiPayload) {
        // Fails with 17001 before any request is sent.
        if (wifiPayload == null) {
            ConnectionLog.e(logTag, transactionId, "No sniff URL configured");
            notifyLookupFailure(17001);
            return;
        }
        ConnectionLog.i(logTag, transactionId,
                "startLookup: ssid = ", ssid, " , bssid = ", bssid);
        fhisAccumulator.addLeafAccumulator(new AccumulatorEntry("ssid", ssid));
        fhisAccumulator.addLeafAccumulator(new AccumulatorEntry("bssid", bssid));
        // At this point lastUrl is still the configured lookup URL from onEnter.
        continueLookup(lastUrl);
    }


    /***
     * Open FHISWebViewActivity on the last URL of the lookup.
     * @param submitFirstForm true to submit the first form of the page
     * @param regex           the matched regex, passed on when the first form is not submitted
     * @param regexActionId   the action id of the matched regex
     * @param errorCode       the error code handed to the activity
     */
    private void launchWebView(boolean submitFirstForm, String regex, String regexActionId, int errorCode) {
        ConnectionLog.d(logTag, transactionId, "launch FHISWebViewActivity");
        Intent webViewIntent = new Intent(context, FHISWebViewActivity.class);
        Bundle bundle = new Bundle();

        bundle.putString("lastUrl", lastUrl);
        bundle.putString("ssid", ssid);
        bundle.putBoolean("submitFirstForm", submitFirstForm);
        bundle.putInt("errorCode", errorCode);

        // The regex, action id and FHIS data are bundled only for the JS path; the form-submit
        // path relies on lastUrl alone.
        if (!submitFirstForm) {
            bundle.putString("regex", regex);
            bundle.putString("regexActionId", regexActionId);
            bundle.putSerializable("jsFhisData", (FhisData)fhisData);
        }

        webViewIntent.putExtras(bundle);
        // NEW_TASK lets the activity start from a non-Activity context. CLEAR_TOP finishes
        // activities above an existing instance instead of stacking another one.
        webViewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.context.startActivity(webViewIntent);
    }


    /**
     * Build an absolute url given a relative url.
     * For example,
     *    base: http://host.example/web/index.html
     *    relative: images/cats/black.jpg
     * output: http://host.example/web/images/cats/black.jpg
     *
     * @param part  relative url path to an asset
     * @return      an absolute url path to an asset, or null if it cannot be built
     */
    private String resolveUrl(String part) {
        // Returns null if lastUrl or part is malformed. URI.resolve throws
        // IllegalArgumentException for a bad part, which the generic handler catches. An absolute
        // part replaces lastUrl entirely.
        String absoluteUrl = null;
        try {
            URI uri = new URI(lastUrl);
            uri = uri.resolve(part);
            absoluteUrl = uri.toString();
            ConnectionLog.i(logTag, transactionId, "mLastURL: " + absoluteUrl);
        } catch (URISyntaxException e) {
            ConnectionLog.e(logTag, transactionId,
                    "URISyntaxException in getAbsoluteUrl:", e.getMessage());
        } catch (Exception e) {
            ConnectionLog.e(logTag, transactionId,
                    "Exception in getAbsoluteUrl:", e.getMessage());
        }

        return absoluteUrl;
    }


    /**
     * Given a web page, extract all META elements and store them in a
     * list
     * @param doc the web page source
     * @return the META elements in the order they appear
     */
    ArrayList <String> extractMetaTags(String doc)
    {
        // Look for <meta elements and store in a list
        String lcDoc = doc.toLowerCase();        // Convert to lower case
        ArrayList <String> tagList = new ArrayList<String>();

        // The search runs on the lowercase copy but cuts from the original document, so tags keep
        // their case.
        int tmpIndex = 0;

        while ((tmpIndex = lcDoc.indexOf("<meta", tmpIndex)) != -1)
        {
            int end = lcDoc.indexOf(">", tmpIndex);
            // A "<meta" with no closing '>' after it is skipped.
            if (end != -1)
            {
                String element = doc.substring(tmpIndex, end + 1);

                ConnectionLog.i(logTag, transactionId, "element: " + element);
                tagList.add(element);
            }
            // Moving on by one character keeps the same tag from being found again.
            tmpIndex++;
        }
        return tagList;
    }


    private void continueLookup(String url)
    {
        ConnectionLog.i(logTag, transactionId, "continueLookup url = ", url);
        ClientFactory cf = new ClientFactory();

        // Each hop sends a new request. continueLookup calls itself from this callback until it
        // reaches a landing page or fails.
        cf.getApacheInstance(ClientConfig.RateSelector).sendHttpRequest(url, 0, null, new HttpResponseCallback() {
            @Override
            public void onError(HttpResponse2 response) {
                int statusCode = response.getResponseCode();
                ConnectionLog.e(logTag, transactionId, "Http error. statusCode=", statusCode);
                addErrorTrace(String.valueOf(response.getResponseCode()), response.getThrowable().getMessage());

                // A status of -4 reports 23420; every other error reports 17402.
                if (statusCode != -4)
                    notifyLookupFailure(17402);
                else
                    notifyLookupFailure(23420);
            }

            @Override
            public void onSuccess(HttpResponse2 response) {
                int statusCode = response.getResponseCode();
                ConnectionLog.d(logTag, transactionId, "statusCode=", statusCode);

                switch (statusCode) {
                    case 200:  // 200 - capture page fetched, possibly needs redirect

                        // Retrieve the webpage contents
                        String pageSource = getResponseBody(response);
                        //Need to check the meta refresh.
                        if (pageSource == null) {
                            ConnectionLog.e(logTag, transactionId, "no captive page source exists");
                            notifyLookupFailure(22002);
                            break;
                        }

                        // url is the address this request was sent to, recorded as probeURL once
                        // the landing page is reached.
                        String actualUrl = url;
                        String metaUrl = getMetaRefreshUrl(pageSource);
                        // META refresh hops share redirectCount with 302 responses, so together
                        // they are limited to six.
                        if (metaUrl != null) {
                            if (++redirectCount > 6) {
                                ConnectionLog.i(logTag, transactionId, "FHIS failure, redirect count exceeded!!!");
                                notifyLookupFailure(17502);
                                break;
                            }
                            applyMetaRefresh(metaUrl);
                            if (lastUrl == null) {
                                notifyLookupFailure(17302);
                                break;
                            }
                            continueLookup(lastUrl);
                        } else {
                            // Found the landing page, process it
                            ConnectionLog.i(logTag, transactionId, "captive page url :  ", actualUrl);
                            fhisAccumulator.addLeafAccumulator(new AccumulatorEntry("probeURL", actualUrl));
                            ConnectionLog.d(logTag, transactionId, "captive page source :  ", pageSource);
                            fhisAccumulator.addLeafAccumulator(new AccumulatorEntry("captivePageSource", pageSource));
                            processLandingPage(pageSource);
                        }
                        break;

                    // Only 302 is followed. Other redirect codes such as 301 or 307 fall to the
                    // default branch and report 17402.
                    case 302: // 302
                        // Move to the next redirect
                        if (handleRedirect(response))
                            continueLookup(lastUrl);
                        break;

                    default:  // other errors
                        ConnectionLog.e(logTag, transactionId,
                                "FHIS failure: HTTP code = ", statusCode);
                        addErrorTrace(String.valueOf(response.getResponseCode()),
                                response.getResponseBody());
                        notifyLookupFailure(17402);
                        break;
                }
            }
        } );

    }


    private void postAmIOnTest(int errCode) {
        StateMachineEvent evt = new TestAmIOnReqEvt(errCode);
        evt.setAccumulator(fhisAccumulator);
        super.postEvent(evt);
    }

    private class StatusListener extends EventSubscriber<OMFhisWebViewStatusEvent> {

        @Override
        public void onEvent(OMFhisWebViewStatusEvent evt) {
            // FHISWebViewActivity has reported its status; request an AmIOn test
            // with the reported error code.
            ConnectionLog.i(logTag, transactionId, "receive OMFhisWebViewStatusEvent");
            int statusCode = evt.getErrorCode();
            // The web view's error code is passed on unchanged to the AmIOn test.
            postAmIOnTest(statusCode);
        }
    }

    private class ReqRespListener extends EventSubscriber<OMFhisWebViewReqRespEvent> {

        @Override
        public void onEvent(OMFhisWebViewReqRespEvent evt) {
            // FHISWebViewActivity has sent request/response information; queue it
            // in the fhisActionsQueue accumulator.
            ConnectionLog.i(logTag, transactionId, "receive OMFhisWebViewReqRespEvent");
            String reqResp = evt.getReqResp();
            // The queue is created on the first event and attached to the FHIS accumulator once
            // per run, because onEnter clears the reference.
            if (actionsAccumulator == null) {
                actionsAccumulator = new Accumulator("fhisActionsQueue");
                queueIndex = 1;
                fhisAccumulator.addAccumulator(actionsAccumulator);
            }
            addQueueItem(reqResp);
        }
    }

}
