/*
 * Shared base for the FHIS states, giving each one access to the authenticator that owns it and
 * common helpers for recording results. The constructor casts the state machine to
 * FHISAuthenticator, and the final getters forward to it for the AmIOn list, lookup URL and the
 * FHIS and main accumulators. Result and error-trace helpers write into the state's own
 * accumulator, and addAuthenticationResult also mirrors the result into the main accumulator.
 */
package com.sollevel.auth.fhis.states;

import com.sollevel.auth.fhis.FHISAuthenticator;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.StateMachine;

import app.core.util.AmIOnUrl;
import app.util.Logger2;
import app.util.StringUtils;
import app.core.util.TimeUtils;
import app.core.accumulator.Accumulator;
import app.core.accumulator.AccumulatorEntry;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class FhisBaseState extends AbstractState
{
    FHISAuthenticator fhisHost;

    public FhisBaseState(String id, StateMachine sm)
    {
        super(id, sm);
        // The cast throws ClassCastException if a state is built with any machine other than an
        // FHISAuthenticator.
        fhisHost = (FHISAuthenticator) sm;
    }

    protected void addAuthenticationResult(int connectionStatusCode, String connectionStatus)
    {
        // The code is written twice here, as connectionStatusCode and sqmFhisErrorCode; only the
        // first, with the status and end times, is copied to the main accumulator.
        accumulator.addLeafAccumulator(new AccumulatorEntry("connectionStatusCode", String.valueOf(connectionStatusCode)));
        Logger2.i(logTag, "SQM_CODE: ", connectionStatusCode);
        accumulator.addLeafAccumulator(new AccumulatorEntry("connectionStatus", connectionStatus));
        accumulator.addLeafAccumulator(new AccumulatorEntry("ConnectionEndTime", TimeUtils.getCurrentTime()));
        accumulator.addLeafAccumulator(new AccumulatorEntry("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));        
        accumulator.addLeafAccumulator(new AccumulatorEntry("sqmFhisErrorCode", Integer.toString(connectionStatusCode)));
        addAuthenticationResultInMainAccumulator(connectionStatusCode, connectionStatus);
    }

    protected void addAuthenticationResultInMainAccumulator(int connectionStatusCode, String connectionStatus)
    {
        Accumulator mainAccumulator = getMainAccumulator();
        mainAccumulator.addLeafAccumulator(new AccumulatorEntry("connectionStatusCode", String.valueOf(connectionStatusCode)));
        Logger2.i(logTag, "SQM_CODE: ", connectionStatusCode);
        mainAccumulator.addLeafAccumulator(new AccumulatorEntry("connectionStatus", connectionStatus));
        mainAccumulator.addLeafAccumulator(new AccumulatorEntry("ConnectionEndTime", TimeUtils.getCurrentTime()));
        mainAccumulator.addLeafAccumulator(new AccumulatorEntry("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));        
    }

    protected void addErrorTrace(String code, String description)
    {
        // Each call builds a fresh ErrorTrace node with Code and Detail leaves and adds it under
        // this state's accumulator.
        Accumulator errorTrace = new Accumulator("ErrorTrace");
        errorTrace.addLeafAccumulator(new AccumulatorEntry("Code", code));
        errorTrace.addLeafAccumulator(new AccumulatorEntry("Detail", description));
        accumulator.addAccumulator(errorTrace);
    }

    /**
     * Search for a regex pattern within a string.
     *
     * @param text  the string to search for a match
     * @param regex the pattern to search for
     * @return returns true if a match was found
     */

    protected boolean foundRegexMatch(String text, String regex)
    {
        // Null or empty input returns false before compiling, so an empty regex never matches.
        if (StringUtils.isNullOrEmpty(regex) || StringUtils.isNullOrEmpty(text))
            return false;

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        // find() accepts a match anywhere in the text, so the regex ok matches the body status:
        // ok; an invalid regex throws PatternSyntaxException from compile.
        return matcher.find();
    }

    public final ArrayList<AmIOnUrl> getAmIOnList() {
        return fhisHost.getAmIOnList();
    }

    public final Accumulator getFhisAccumulator() {
        return fhisHost.getFhisAccumulator();
    }

    public final String getLookUpUrl() {
        return fhisHost.getLookUpUrl();
    }

    public final Accumulator getMainAccumulator() {
        return fhisHost.getMainAccumulator();
    }

}
