package com.fendatro.smartconnect.activation;

import android.os.Handler;
import android.os.Message;

import com.sollevel.jsonlog.activation.ActivationLog;

import app.network.ConnectionException;
import app.util.Logger2;

/**
 * Wraps one Activatable and relays its Handler messages to an ActivationListener. Only a token
 * constructor exists, so activator is never null after construction.
 */
public final class Activation {
	private final Activatable activator;
	private ActivationListener listener;
	/**
	 * The activation type; empty until the token constructor sets it to "token"
	 */
	private static String activationType = "";
	
	/**
	 * Gets the activation type.
	 * 
	 * @return The current activation type, or an empty string if none was set
	 */
	public static String getActivationType() {
		return activationType;
	}
	
	/**
	 * Activation constructor using a token
	 *  
	 * @param token The token used for activation
	 * 
	 * @throws ConnectionException
	 */
	public Activation(String token) throws ConnectionException {
		activator = new TokenActivator(new TokenActivator.TokenValue(token));
		// Static, so every Activation instance shares this value, and it stays "token" after the
		// first construction.
		activationType = "token";
	}
	
	/**
	 * Activates using the activator created by the constructor
	 * 
	 * @param listener
	 * 		This listener is used to notify user about the progress of this
	 *      operation
	 * 
	 * @throws ConnectionException
	 */
	public void activate(ActivationListener listener) throws ConnectionException {
        Logger2.i("SMCActivation", "starting activation");
        
		if (listener == null || activator == null){
			throw new ConnectionException("Invaild Activation listener/constructor");
		}
		// Stored before activation starts because ActivationHandler reads this field for every
		// callback.
		this.listener = listener;
		// Handler() binds to the calling thread's Looper, so activate must run on a thread that
		// has one, and callbacks arrive on that thread.
		ActivationHandler handler = new ActivationHandler();
		activator.activate(handler);
	}
	
	public interface ActivationListener {
		/**
		 * Handles activation success event from service
		 */
		void onSuccess();

		/**
		 * Handles activation post activated operation success event from core
		 */
		void onPostProgress();

		/**
		 * Handles activation failed event from service
		 * 
		 * @param errCode
		 * 		The failure code
		 * @param msg
		 * 		A failure message
		 */
		void onFail(int errCode, String msg);
	}

	// SMC handles the service activation events by itself using the activation
	// listener
	private class ActivationHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// msg.obj is cast to String in the failure branches, so senders must put a String or
			// null there.
			switch (msg.what) {			

			case -2:
			case -1:
			case 202:
			case 203:
			case 204:
			case 205:
			case 206:
			case 207:
			case 208:
			case 209:
			case 210:
			case 211:
				ActivationLog.collectLog("FAIL");
				listener.onFail(msg.what, (String) msg.obj);
				break;
			case 4:
				Logger2.i("SMCActivation", "Activation is completed");
				listener.onSuccess();
				break;
			case 1:
			case 2:
			case 3:
				listener.onPostProgress();
				break;
			// Only logs. No listener method is called for this code.
			case 6:
				ActivationLog.collectLog("SUCCESS");
				break;
			// Logged separately from the other failures, but the listener sees it through the same
			// onFail path.
			case 201:
				ActivationLog.collectLog("USER_SUSPENDED");
				listener.onFail(msg.what,  (String) msg.obj);
				break;
			default:
				break;
			}
		}
	}
}
