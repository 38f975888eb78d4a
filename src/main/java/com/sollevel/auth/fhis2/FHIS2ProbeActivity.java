package com.sollevel.auth.fhis2;

import android.os.Bundle;

import app.connectivity.bus.EventBus;
import app.connect.test.AmIOnTester;
import app.connectivity.model.TransportType;
import app.events.EventSubscriber;
import app.util.Logger2;

import com.sollevel.auth.fhis2.html.ActionListFactory;
import com.sollevel.auth.fhis2.html.HtmlAction;
import com.sollevel.auth.fhis2.html.HtmlElement;
import com.sollevel.auth.fhis2.html.HtmlElementScanner;
import com.sollevel.events.OMInternetValidatedEvent;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * FHIS2 probe - loads the portal pages and performs their JS actions until the connection
 * is validated
 */
public class FHIS2ProbeActivity extends FHISProbeBaseActivity
{
    /** Subscriber for any probe related events */
    private InternetValidatedListener probeListener;
    /** Timestamp of the last time (if any) that a NET_VALIDATED event triggered an AmIOn check */
    private long lastValidatedTime = 0;

    /** Max times we will try to immediately retry loading the initial page */
    private static final int MAX_INITIAL_RETRIES = 2;
    /** Current number of initial load retries the class has performed */
    private int initialLoadRetries = 0;
    /** Max times we will try to immediately retry during SM_VALIDATION */
    private static final int MAX_AMIOn_RETRIES = 2;
    /** Number of times we have performed AmIOn retries */
    private int amIOnRetries = 0;

    private static final String TAG = "SMC.FHIS2ProbeActivity";

    /**
     * Only Wi-Fi validation events count, and at most one per 15000 ms window. For example, events
     * at 0 s, 10 s and 20 s trigger checks at 0 s and 20 s only.
     */
    private class InternetValidatedListener extends EventSubscriber<OMInternetValidatedEvent>
    {
        @Override
        public void onEvent(OMInternetValidatedEvent omInternetValidatedEvent)
        {
            if (omInternetValidatedEvent.getTransportType() == TransportType.TRANSPORT_NETWORK_WIFI)
            {
                // lastValidatedTime starts at 0, so the first Wi-Fi event always passes this
                // check.
                if ((System.currentTimeMillis() - lastValidatedTime) > 15000L)
                {
                    Logger2.i(getTag(), "Received NET_VALIDATED. Checking AmIOn");
                    // The time is stamped before the test starts, so events that arrive while this
                    // check runs are dropped. Request id 3 tells onAmIOnComplete that this is a
                    // NET_VALIDATED check.
                    lastValidatedTime = System.currentTimeMillis();
                    // NET_VALIDATED test
                    testAmIOn(3);
                }
            }
        }
    }

    /**
     * Subscribes to internet validated events so we can perform AmIOn tests
     * against it
     */
    private void subscribeInternetValidated()
    {
        probeListener = new InternetValidatedListener();
        EventBus.getInstance().subscribe(OMInternetValidatedEvent.class, probeListener);
    }

    /**
     * Unsubscribe ourselves from listening in on any more probe events
     */
    private void unsubscribeProbe()
    {
        if (probeListener != null)
        {
            EventBus.getInstance().unsubscribe(probeListener);
        }
        // Cleared even when already null, so unsubscribeProbe can be called from both
        // onAbortReceived and onDestroy.
        probeListener = null;
    }

    @Override
    protected String getTag()
    {
        return TAG;
    }

    /**
     * Executes the next action set of the current page that has not yet reached its max executions.
     * If it returns false, no action set was left to execute
     * @return boolean值
     */
    private boolean executeNextAction()
    {
        // Runs at most one action set per call: the first one, in the actions map's iteration
        // order, whose executionCount is below its maxExecutions.
        boolean isActionExecuted = false;

        // iterating over map to execute next action
        Iterator<Map.Entry<Integer, HtmlAction>> iterator = pendingDownloads.actions.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry<Integer, HtmlAction> action =  iterator.next();
            HtmlAction htmlAction = action.getValue();

            if(htmlAction.executionCount <  htmlAction.maxExecutions)
            {
                if(htmlAction.executionCount == 0)
                {
                    // first execution of this action set: reset the counters of the later pages
                    resetActionCounters();
                }

                // The count is raised before executeProbeActions runs, so the set already counts
                // as used when the resulting page is processed.
                htmlAction.executionCount += 1;

                Logger2.i(getTag(), "Executing action set ", action.getKey(), ", Total times executed = ",htmlAction.executionCount, ", Actions = ", htmlAction.toString());
                executeProbeActions(htmlAction.actions);
                isActionExecuted = true;
                break;
            }
        }

        return isActionExecuted;
    }

    /**
     * Reset the execution counts of all pages after the current one back to 0
     */
    private void resetActionCounters()
    {
        // Only pages numbered above the current page are reset. The current and earlier pages keep
        // their counts, so the run moves forward through this page's sets while the later pages
        // can run all of theirs again after each new set.
        Set<Map.Entry<Integer,PageState>> pendingDownloadsSet = runningTasks.entrySet();
        for (Map.Entry<Integer, PageState> downloadtimeoutEntry : pendingDownloadsSet)
        {
            int pageNumber = downloadtimeoutEntry.getKey();
            if (pageNumber > pendingDownloads.pageNumber)
            {
                Iterator<HtmlAction> actionIterator = downloadtimeoutEntry.getValue().actions.values().iterator();
                while (actionIterator.hasNext())
                {
                    HtmlAction action = actionIterator.next();
                    action.executionCount = 0;
                }
            }
        }


    }


    /**
     * If all actions are complete for a page, then reload the original url,
     * and start over again. In this case, all actions on all pages should now be completed,
     * so the next time the page is downloaded, we should get different HTML and move onto the next step.
     */
    private void reloadInitialPage()
    {

        // Off page 1, this page is marked fresh and the run restarts from downloadUrl. On page 1
        // with nothing left to run, the probe moves to the AmIOn test with request id 2.
        if (pendingDownloads.pageNumber != 1) {
            //Reset counter to zero
            Iterator<HtmlAction> actionIterator = pendingDownloads.actions.values().iterator();
            while (actionIterator.hasNext()) {
                HtmlAction action = actionIterator.next();
                action.executionCount = 0;
            }

            Logger2.i(getTag(), "All actions reset. Loading initial page");
            loadPage(downloadUrl);
        }
        else
        {
            // SM_VALIDATION test
            delayAndTestAmIOn(2);
        }
    }

    /**
     * Loads the initial page again, up to MAX_INITIAL_RETRIES times
     */
    private void retryInitialLoad()
    {
        // initialLoadRetries is reset only in onCreate, so at most two extra loads happen per
        // activity. After that the probe is reported as failed.
        if (initialLoadRetries < MAX_INITIAL_RETRIES)
        {
            initialLoadRetries += 1;
            loadPage(downloadUrl);
        }
        else
        {
            Logger2.i(getTag(), "Max initial retries exceeded. Failing probe");
            performFailedActions(-1);
        }
    }

    /**
     * Waits, then runs an AmIOn test with the given request id
     * @param requestID - id of the AmIOn test
     */
    private void delayAndTestAmIOn(final int requestID)
    {
        // Every AmIOn test except NET_VALIDATED (id 3) goes through this delay first.
        delay(2000);
        testAmIOn(requestID);
    }

    /**
     * Request ids: 1 is sent after a page finishes loading, 2 after page 1 has run out of actions,
     * and 3 on a Wi-Fi NET_VALIDATED event. A failed id-3 test does nothing, and the probe carries
     * on.
     */
    @Override
    public void onAmIOnComplete(AmIOnTester.ConnectionState newState, int requestID)
    {
        // NET_VALIDATED test
        if (requestID == 3)
        {
            Logger2.i(getTag(), "NET_VALIDATED AmIOn status = ", newState);
            if (newState == AmIOnTester.ConnectionState.CONNECTED)
            {
                Logger2.i(getTag(), "Received NET_VALIDATED. Aborting probe");
                // Forgets all tracked page timeouts, so none remain once the probe reports
                // success.
                downloadTimeoutSeconds.clear();
                notifyActionsComplete(true, 3, getInfo());
            }
        }
        else
        {
            Logger2.i(getTag(), "AmIOn complete. Status = ", newState, " ID = ", requestID);
            if (newState == AmIOnTester.ConnectionState.CONNECTED)
            {
                performConnectedActions();
            }
            else
            {
                // first download test
                if (requestID == 1)
                {
                    retrieveHTML();
                }
                // SM_VALIDATION test
                else if (requestID == 2)
                {
                    // Uses <, so the retries happen at counts 0 and 1. That makes one first
                    // test plus two retries, three tests in all, before failing with -1.
                    if(amIOnRetries < FHIS2ProbeActivity.MAX_AMIOn_RETRIES)
                    {
                        amIOnRetries++;
                        delayAndTestAmIOn(2);
                    }
                    else
                    {
                        Logger2.i(getTag(), "All actions executed. All AmIOn attempts failed. Probe unsuccessful");
                        performFailedActions(-1);
                    }
                }

            }
        }
    }

    @Override
    protected void onAbortReceived()
    {
        unsubscribeProbe();
        super.onAbortReceived();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Counters restart for every new activity instance.
        initialLoadRetries = 0;
        amIOnRetries = 0;
        // Subscribed before the first load, so a validation that happens during that load still
        // triggers a check.
        subscribeInternetValidated();
        Logger2.i(getTag(), "Loading initial page for the first time");
        loadPage(downloadUrl);
    }

    @Override
    protected void onDestroy()
    {
        unsubscribeProbe();
        super.onDestroy();
    }

    @Override
    protected void onPageFinishLoading()
    {
        // With no current page (first load, or page 1 was dropped for having no actions), the HTML
        // is read straight away. Otherwise connectivity is checked first, and retrieveHTML runs
        // only if id 1 comes back not connected.
        if (pendingDownloads == null) {
            retrieveHTML();
        }
        else
        {
            // first download test
            delayAndTestAmIOn(1);
        }
    }

    @Override
    protected void onJSScriptsFinished()
    {
    }

    @Override
    protected void performConnectedActions()
    {
        int useCaseType;
        // 7 when at least one page has been processed, 3 when connectivity was found with no page
        // state.
        if (pendingDownloads != null)
        {
            useCaseType = 7;
        }
        else
        {
            useCaseType = 3;
        }
        notifyActionsComplete(true, useCaseType, getInfo());
    }

    @Override
    protected void performFailedActions(int error)
    {
        // -1 maps to failure code 8; any other code passes through unchanged.
        int failureCode = error == -1 ? 8 : error;
        notifyActionsComplete(false, failureCode, getInfo());
    }

    /**
     * Process the downloaded HTML. This is either a first page download,
     * or matching a previously downloaded page so we can perform remaining actions defined for that page
     * @param html - html of the page
     */
    @Override
    protected void processPage(String html)
    {

        // Held for the whole method, because runningTasks is both searched and changed here.
        synchronized(runningTasks)
        {

            long startTime = System.currentTimeMillis();
            int pageNumber = -1;
            boolean pageMatch = false;

            if(pendingDownloads != null)//Not the first download
            {
                // A match with the current page means the same page came back, so its next action
                // set runs.
                PageMatchData matchData = matchPage(html, pendingDownloads.fingerprint, pendingDownloads.elements);
                pageMatch = matchData.matched;
            }

            if(pageMatch)
            {
                // Checked after the match, which may take time, so no action runs on a dead
                // activity.
                if (isActivityDead())
                {
                    return;
                }
                Logger2.i(getTag(), "Page reloaded");

                // remove the timeout from the running list
                downloadTimeoutSeconds.remove(Integer.valueOf(pendingDownloads.pageNumber));

                if(!executeNextAction())
                {
                    reloadInitialPage();
                }
            }
            else
            {

                //Match all the pages stored in pendingDownloads, If it matches, get the Page number,
                //otherwise it is new page
                if(pendingDownloads != null)
                {

                    // The first known page that matches in iteration order wins.
                    for (Map.Entry<Integer, PageState> pageState : runningTasks.entrySet())
                    {
                        PageMatchData matchPageData = matchPage(html, pageState.getValue().fingerprint, pageState.getValue().elements);
                        if(matchPageData.matched)
                        {
                            pageNumber = pageState.getKey();
                            break;
                        }
                    }

                    if(pageNumber == -1)
                    {
                        // An unmatched page is numbered one past the highest known page.
                        int highestPage = pendingDownloads.pageNumber;
                        for (Integer knownPage : runningTasks.keySet())
                        {
                            highestPage = Math.max(highestPage, knownPage);
                        }
                        pageNumber = highestPage + 1;
                        Logger2.i(getTag(), "New page found! Page number ", pageNumber);
                    }

                }
                else  // First page
                {
                    pageNumber = 1;
                }

                long endTime = System.currentTimeMillis();
                Logger2.d(getTag(), "processPage: Total time = " + (endTime - startTime));

                // Checked again after the page search and before any state changes.
                if (isActivityDead())
                {
                    return;
                }

                // Add HTML elements on new pages to New Tracking system - with existing system
                if (!runningTasks.containsKey(pageNumber))
                {
                    // new page without any previous action

                    //Get all the elements
                    List<HtmlElement> elements = HtmlElementScanner.getInteractableElements(html);
                    LinkedList<HtmlElement> elementList = new LinkedList<HtmlElement>(elements);

                    pendingDownloads = new PageState(pageNumber, html);
                    pendingDownloads.elements.addAll(elementList);

                    // Stored before advanceActionCounters. That method only touches pages numbered
                    // below this one, so this page is left alone.
                    runningTasks.put(pageNumber, pendingDownloads);

                    //Get the actions list for this given page
                    LinkedList<HtmlAction> actions = ActionListFactory.createActionList(elementList);

                    // Earlier pages get their limits raised only when this page has actions.
                    if(actions.size() > 0)
                    {
                        //Increase the maxExecution count of all the actions in past pages
                        //by the action count of this page minus one
                        advanceActionCounters(pageNumber, actions.size());

                        //Add all actions for this page to tracking system
                        for(int i = 0; i < actions.size(); i++)
                        {
                            HtmlAction action = actions.get(i);
                            // Actions are keyed by their position in the list, from 0 to size-1.
                            pendingDownloads.actions.put(i, action);
                        }

                        // all counters updated
                        if(!executeNextAction())
                        {
                            reloadInitialPage();
                        }
                    }
                    else // No actions found
                    {
                        // A later page with no actions triggers a reload from the initial page
                        // instead of a failure.
                        if (pageNumber != 1)
                        {
                            // No actions found. Lets try to reload to see if something
                            // comes up next time. Note that we are reloading the initial page again
                            Logger2.i(getTag(), "Cannot find any actions on this page. Trying to reload original page");
                            reloadInitialPage();
                        }
                        else
                        {
                            // Page 1 is forgotten entirely, so the next load is handled again as a
                            // first download.
                            pendingDownloads = null;
                            runningTasks.remove(pageNumber);

                            // no actions found on initial page
                            if (HtmlElementScanner.hasMetaRefresh(html))
                            {
                                // No retry is used up here; the page is expected to refresh
                                // itself.
                                Logger2.i(getTag(), "meta-refresh URL is present! Waiting..");
                            }
                            else
                            {
                                Logger2.i(getTag(), "Cannot find any elements to work with! Retrying..");
                                retryInitialLoad();
                            }

                        }
                    }
                }
                else
                {
                    // Page already known
                    Logger2.i(getTag(), "Old page matched! Page = ", pageNumber);
                    // The matched page becomes the current page, and its own counters decide what
                    // runs next.
                    pendingDownloads = runningTasks.get(pageNumber);
                    if(!executeNextAction())
                    {
                        reloadInitialPage();
                    }
                }
            }
        }
    }

    /**
     * Adds (actionCount - 1) to the max executions of every action on the pages before
     * the given page
     * @param pageNumber - number of the new page
     * @param actionCount - number of actions on the new page
     */
    private void advanceActionCounters(int pageNumber, int actionCount)
    {
        // Pages below pageNumber get actionCount - 1 more executions per action. For example, a
        // new page with 3 actions adds 2 to every earlier action's maxExecutions, while a page
        // with 1 action adds nothing. This lets earlier actions run again to reach each action set
        // of the new page.
        Iterator<Map.Entry<Integer, PageState>> iterator = runningTasks.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry<Integer, PageState> page = iterator.next();

            if(page.getKey() < pageNumber)
            {
                //Loop over the actions of this page
                Iterator<HtmlAction> actionIterator = page.getValue().actions.values().iterator();
                while(actionIterator.hasNext())
                {
                    HtmlAction action = actionIterator.next();
                    action.maxExecutions += actionCount - 1;
                }
            }
        }
    }
}
