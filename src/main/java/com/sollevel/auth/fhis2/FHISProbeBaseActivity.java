package com.sollevel.auth.fhis2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.connect.test.AmIOnTester;
import app.connectivity.bus.EventBus;
import app.util.Logger2;

import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.auth.fhis2.html.ClickerScriptBuilder;
import com.sollevel.auth.fhis2.html.HtmlElement;
import com.sollevel.auth.fhis2.html.HtmlElementScanner;
import com.sollevel.auth.fhis2.html.PlaceholderValues;
import com.sollevel.events.OMAuthenticatorEvent;

import org.json.JSONException;
import org.jsoup.Jsoup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base of the FHIS2 probe: a WebView on the portal (extra "url"), which loads pages, reads their
 * HTML, runs action scripts on them and tests the connection with AmIOn. The subclass decides what
 * to do with each page. The result goes out as an FHISAuthNotification in an OMAuthenticatorEvent:
 * 17050 on success, else the failure code.
 */
public abstract class FHISProbeBaseActivity extends Activity implements AmIOnTester.ConnectionStateListener
{
    public static final String EXTRA_URL = "url";

    /** The page the probe is on, null before the first page is processed. */
    protected PageState pendingDownloads;
    /** Every page seen in this run, by page number. */
    protected final Map<Integer, PageState> runningTasks = new LinkedHashMap<Integer, PageState>();
    /** Pages whose reload is awaited, with the time it was asked for. */
    protected final Map<Integer, Long> downloadTimeoutSeconds = new HashMap<Integer, Long>();
    /** The portal page the probe starts from. */
    protected String downloadUrl;

    private WebView webView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AmIOnTester amIOnTester = new AmIOnTester();
    private boolean completed;

    protected abstract String getTag();

    protected abstract void onPageFinishLoading();

    protected abstract void onJSScriptsFinished();

    protected abstract void performConnectedActions();

    protected abstract void performFailedActions(int error);

    protected abstract void processPage(String html);

    public abstract void onAmIOnComplete(AmIOnTester.ConnectionState state, int requestID);

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        PlaceholderValues.init(getApplicationContext());
        downloadUrl = getIntent().getStringExtra(EXTRA_URL);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                if (!isActivityDead())
                    onPageFinishLoading();
            }
        });
        setContentView(webView);
        amIOnTester.registerCallback(this);
    }

    @Override
    protected void onDestroy()
    {
        amIOnTester.unregistercallback();
        if (!completed)
            notifyActionsComplete(false, -1, getInfo());
        mainHandler.removeCallbacksAndMessages(null);
        webView.destroy();
        super.onDestroy();
    }

    protected void loadPage(final String url)
    {
        Logger2.i(getTag(), "loading ", url);
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isActivityDead())
                    webView.loadUrl(url);
            }
        });
    }

    /** Reads the page's HTML from the WebView and hands it to processPage. */
    protected void retrieveHTML()
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                webView.evaluateJavascript("document.documentElement.outerHTML", new ValueCallback<String>()
                {
                    @Override
                    public void onReceiveValue(String value)
                    {
                        processPage(unquote(value));
                    }
                });
            }
        });
    }

    protected void delay(int ms)
    {
        SystemClock.sleep(ms);
    }

    protected void testAmIOn(int requestId)
    {
        amIOnTester.testConnection(getApplicationContext(), requestId);
    }

    @Override
    public void onTestAmIOnCallback(AmIOnTester.ConnectionState state, int requestId)
    {
        if (!isActivityDead())
            onAmIOnComplete(state, requestId);
    }

    /** Runs the elements' scripts (with their filler values) on the page. */
    protected void executeProbeActions(List<HtmlElement> elements)
    {
        final StringBuilder script = new StringBuilder();
        for (HtmlElement element : elements)
            script.append(ClickerScriptBuilder.getPlaceHolderedAction(element)).append('\n');
        if (pendingDownloads != null)
            downloadTimeoutSeconds.put(pendingDownloads.pageNumber, System.currentTimeMillis() / 1000);
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                webView.evaluateJavascript(script.toString(), new ValueCallback<String>()
                {
                    @Override
                    public void onReceiveValue(String value)
                    {
                        onJSScriptsFinished();
                    }
                });
            }
        });
    }

    /** The same page again: the same fingerprint and the same interactable elements. */
    protected PageMatchData matchPage(String html, String fingerprint, List<HtmlElement> elements)
    {
        PageMatchData data = new PageMatchData();
        if (fingerprint(html).equals(fingerprint))
        {
            Set<Integer> seen = new HashSet<Integer>();
            for (HtmlElement e : elements)
                seen.add(e.hashCode());
            Set<Integer> now = new HashSet<Integer>();
            for (HtmlElement e : HtmlElementScanner.getInteractableElements(html))
                now.add(e.hashCode());
            data.matched = seen.equals(now);
        }
        return data;
    }

    /** The page's title and forms, which stay the same when a page is shown again. */
    static String fingerprint(String html)
    {
        if (html == null)
            return "";
        return Jsoup.parse(html).title() + "|" + HtmlElementScanner.getForms(html).size();
    }

    /** The actions of the pages seen, as FHIS config text. */
    protected String getInfo()
    {
        Map<Integer, List<HtmlElement>> pages = new LinkedHashMap<Integer, List<HtmlElement>>();
        synchronized (runningTasks)
        {
            for (Map.Entry<Integer, PageState> page : runningTasks.entrySet())
                pages.put(page.getKey(), page.getValue().elements);
        }
        try
        {
            return FHISConfig.fhisConfigFromActions(pages);
        }
        catch (JSONException e)
        {
            return "";
        }
    }

    protected void notifyActionsComplete(boolean success, int code, String info)
    {
        if (completed)
            return;
        completed = true;
        Logger2.i(getTag(), "probe complete: success=", success, " code=", code, " actions=", info);
        EventBus.getInstance().broadcast(new OMAuthenticatorEvent(new FHISAuthNotification(success ? 17050 : code)));
        finish();
    }

    protected boolean isActivityDead()
    {
        return isFinishing() || isDestroyed();
    }

    protected void onAbortReceived()
    {
        notifyActionsComplete(false, -1, getInfo());
    }

    private static String unquote(String jsValue)
    {
        if (jsValue == null || jsValue.length() < 2 || jsValue.charAt(0) != '"')
            return jsValue;
        try
        {
            return new org.json.JSONArray("[" + jsValue + "]").getString(0);
        }
        catch (JSONException e)
        {
            return jsValue;
        }
    }
}
