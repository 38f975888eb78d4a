/*
 * Runs the FHIS login as an event-driven state machine. login() takes an FHISLoginRequest, keeps
 * its AmIOn URL list, resolves the lookup URL and posts a LookupEvt carrying a fresh
 * "FhisLoginInfo" accumulator, which moves the machine from idle, or from the failed state, into
 * lookup. Later events move it to authenticate, to the AmIOn test or to the failed state, as the
 * transition table allows. On a lookup failure, an authentication failure or a test result, the
 * FHIS accumulator is merged into the main one and an OMAuthenticatorEvent is broadcast.
 * setAccumulator must be called before any of those events, since the merge calls addAccumulator
 * on the main accumulator.
 */
package com.sollevel.auth.fhis;

import android.content.Context;

import app.connectivity.profile.ConfigManager;
import app.core.accumulator.Accumulator;
import app.connectivity.bus.EventBus;
import app.core.util.AmIOnUrl;

import com.sollevel.auth.AuthController;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthParams;
import com.sollevel.auth.fhis.events.AuthenticateEvt;
import com.sollevel.auth.fhis.events.AuthenticationFailedEvt;
import com.sollevel.auth.fhis.events.ExitEvt;
import com.sollevel.auth.fhis.events.LookupEvt;
import com.sollevel.auth.fhis.events.LookupFailedEvt;
import com.sollevel.auth.fhis.events.TestAmIOnReqEvt;
import com.sollevel.auth.fhis.events.TestAmIOnResultEvt;
import com.sollevel.auth.fhis.model.FhisLoginData;
import com.sollevel.auth.fhis.states.DoneState;
import com.sollevel.auth.fhis.states.ExitState;
import com.sollevel.auth.fhis.states.FhisAuthenticateState;
import com.sollevel.auth.fhis.states.FhisLookupState;
import com.sollevel.auth.fhis.states.IdleState;
import com.sollevel.auth.fhis.states.TestAmIOnState;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.DormantState;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

import java.util.ArrayList;

/*
 * State machine that drives the FHIS authentication flow.
 */
public class FHISAuthenticator extends StateMachine implements AuthController {
	/**
	 * List from the latest login request; its first entry becomes the lookup URL, and the states
	 * can read it through getAmIOnList.
	 */
	private ArrayList<AmIOnUrl> amIOnList;
	/**
	 * Created anew on every login and attached to the LookupEvt; merged into mainAccumulator each
	 * time a notification is sent.
	 */
	private Accumulator fhisAccumulator;
	/**
	 * Set only by setAccumulator, and it must be set before notifyConnectionManager runs.
	 */
	private Accumulator mainAccumulator;
	private String lookupUrl;
	/**
	 * The states are built in createStates and wired in initializeTransitionTable; failedState is
	 * a DoneState, and dormantState is the only source of the ExitEvt transition to exitState.
	 */
	protected IdleState idleState;
	protected FhisLookupState lookupState;
	protected FhisAuthenticateState authenticateState;
	protected TestAmIOnState testAmIOnState;
	protected DoneState failedState;
	protected ExitState exitState;
	protected DormantState dormantState;
	
	/**
	 * Lets subclasses pass their own instance and class names to the state machine.
	 */
	protected FHISAuthenticator(Context context, String InstanceName, String classname) {
		super(context, InstanceName, classname);
	}
	public FHISAuthenticator(Context context) {
		this(context,"FHISAuthenticator","FHISAuthenticator");
	}

	/**
	 * The ConfigManager value is read before the checks, so it is returned for both a null and an
	 * empty list and only the log text differs. For example, a list [a, b] yields a's URL.
	 */
	private String resolveSniffUrl(ArrayList<AmIOnUrl> amIOnList) 
	{
		// Acquire the "AmIOnUrl", the preferred (first in list) is used
		String sniffUrlStr = ConfigManager.getInstance(mContext).getAmIOnUrl();
		if (amIOnList != null) 
		{
			if (amIOnList.size() == 0) 
			{
				ConnectionLog.e("FHISAuthenticator", String.format( "No sniff URL configured, using default: %s", sniffUrlStr));
			} 
			else 
			{
				sniffUrlStr = amIOnList.get(0).getUrl();
			}
		} 
		else 
		{
			ConnectionLog.e("FHISAuthenticator",  "AmIOnList is null. So returning DEFAULT_SNIFF_URL");
		}
		
		return sniffUrlStr;
	}
	@Override
	protected void createStates() {
		 idleState = new IdleState(this);
		 lookupState = new FhisLookupState(mContext, this);
		 authenticateState = new FhisAuthenticateState(this);
		 testAmIOnState = new TestAmIOnState(this);
		 failedState = new DoneState(this);
		 exitState = new ExitState(this);
		 dormantState = new DormantState(this);
	}
	
	public ArrayList<AmIOnUrl> getAmIOnList(){
		return amIOnList;
	}
	
	public final Accumulator getFhisAccumulator(){
		return fhisAccumulator;
	}
	
	@Override
	public AbstractState getFinalState() {
		return exitState;
	}
	

	@Override
	public AbstractState getInitialState() {
		return idleState;
	}
	
	public String getLookUpUrl(){
		return lookupUrl;
	}
	
	public final Accumulator getMainAccumulator(){
		return mainAccumulator;
	}

	@Override
	public String getOwnerName() {
		return "FHISAuthenticator";
	}

	/**
	 * Starts the state machine; uninitialize shuts it down again.
	 */
	@Override
	public void initialize() {
		super.start();
	}
	
	/**
	 * LookupEvt is accepted from both idle and failed, so a new login can start after a failure. A
	 * TestAmIOnResultEvt always leads to failedState.
	 */
	@Override
	protected void initializeTransitionTable() {
		addTransition(LookupEvt.class, idleState, lookupState);
		addTransition(LookupEvt.class, failedState, lookupState);
		addTransition(LookupFailedEvt.class, lookupState, failedState);
		addTransition(TestAmIOnReqEvt.class, lookupState, testAmIOnState);
		addTransition(AuthenticateEvt.class, lookupState, authenticateState);
		addTransition(AuthenticationFailedEvt.class, authenticateState, failedState);
		addTransition(TestAmIOnReqEvt.class, authenticateState, testAmIOnState);
		addTransition(TestAmIOnResultEvt.class, testAmIOnState, failedState);
		addTransition(ExitEvt.class, dormantState, exitState);
		// Only the lookup state gets a timeout in this table.
		setStateTimeout(lookupState, 300);
	}
	
	/**
	 * The cast throws ClassCastException for any AuthParams that is not an FHISLoginRequest. The
	 * fields are set before the event is posted, so the states reading them through the getters
	 * see this login's values.
	 */
	@Override
	public void login(AuthParams loginparams) {
		ConnectionLog.i("FHISAuthenticator", "******** FHISAuthenticator LOGIN ********");
		FHISLoginRequest params = (FHISLoginRequest)loginparams;
		FhisLoginData fhisLoginData =params.getFhisLoginData();
		String ssid = fhisLoginData.getSsid();
		String bssid = fhisLoginData.getBssid();
		amIOnList=params.getAmIOnList();
		lookupUrl = resolveSniffUrl(amIOnList);
		fhisAccumulator = new Accumulator("FhisLoginInfo");
		StateMachineEvent evt = new LookupEvt(ssid,bssid);
		evt.setAccumulator(fhisAccumulator);
		super.postEvent(evt);
	}
	
	@Override
	public void logoff(String reason) {
		ConnectionLog.i("FHISAuthenticator", "******** LOGOUT ********");
	}
	/**
	 * The merge happens before the broadcast, and each call adds the FHIS accumulator to the main
	 * one again.
	 */
	public void notifyConnectionManager(AuthNotification authNotification) {
		mainAccumulator.addAccumulator(fhisAccumulator);
		OMAuthenticatorEvent evt = new OMAuthenticatorEvent(authNotification);
		EventBus.getInstance().broadcast(evt);
	}
	/**
	 * Matches the exact event class, so a subclass of one of these events is not dispatched and
	 * false is returned. Failure and result events produce a notification carrying the event's
	 * code.
	 */
	@Override
	protected boolean onEvent(StateMachineEvent evt) {
		Class<?> evtClass = evt.getClass();
		if (evtClass.equals(LookupEvt.class))
			return onLookup();
		else if (evtClass.equals(LookupFailedEvt.class))
			return onLookupFailed((LookupFailedEvt) evt);
		else if (evtClass.equals(TestAmIOnReqEvt.class))
			return onTestAmIOnReq();
		else if (evtClass.equals(TestAmIOnResultEvt.class))
			return onTestAmIOnResult((TestAmIOnResultEvt) evt);
		else if (evtClass.equals(AuthenticateEvt.class))
			return onAuthenticate((AuthenticateEvt) evt);
		else if (evtClass.equals(AuthenticationFailedEvt.class))
			return onAuthenticationFailed((AuthenticationFailedEvt) evt);
		else
			return false;
	}

	/**
	 * Accepts the event with no side effect, as do onTestAmIOnReq and onAuthenticate.
	 */
	protected boolean onLookup() {
		return true;
	}
	protected boolean onLookupFailed(LookupFailedEvt evt) {
		notifyConnectionManager(new FHISAuthNotification(evt.getErrorCode()));
		return true;
	}
	protected boolean onTestAmIOnReq() {
		return true;
	}
	protected boolean onTestAmIOnResult(TestAmIOnResultEvt evt) {
		notifyConnectionManager(new FHISAuthNotification(evt.getCode()));
		return true;
	}
	private boolean onAuthenticate(AuthenticateEvt evt) {
		return true;
	}
	private boolean onAuthenticationFailed(AuthenticationFailedEvt evt) {
		notifyConnectionManager(new FHISAuthNotification(evt.getErrorCode()));
		return true;
	}
	
	@Override
	public void setAccumulator(Accumulator mainAccumulator) {
		this.mainAccumulator = mainAccumulator;
	}
	@Override
	public void setUserCreds(String userName, String userPassword,
			boolean persist) {
		// Nothing
	}

	@Override
	public void setSessionId(String sessionId) {
		// Nothing
	}
	
	@Override
	public void setAuthTimeout(int timeout) {
		// Nothing
		
	}
	@Override
	public void setConnectionFlowAccumulator(Accumulator connAccum) {
		
	}
	@Override
	public void uninitialize() {
		super.shutdown();
	}
	@Override
	public void setAllowedInSecureLogin(boolean b) {

	}
	@Override
	public void setTLSProtocols(String[] tlsProtocol) {
	}
	
	@Override
	public void setAuthRetryEnabled(boolean isAuthRetryEnabled) {
		
	}
}
