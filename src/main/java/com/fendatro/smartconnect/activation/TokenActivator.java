/*
 * Activates with a token: the constructor captures the application context and the
 * ActivationManager for it, and activate hands the configured SDK activation server URL, the token
 * string and the caller's Handler to startTokenActivation, always returning true; progress then
 * arrives as messages on that Handler.
 */
package com.fendatro.smartconnect.activation;

import android.content.Context;
import android.os.Handler;

import app.network.AppServices;
import app.network.ConnectionException;
import app.connectivity.profile.ConfigManager;
import app.util.Logger2;

class TokenActivator implements Activatable {
	private final TokenValue tokenHolder;
	private final ActivationManager manager;
	private final Context context;

	TokenActivator(TokenValue token) throws ConnectionException {
		this.tokenHolder = token;
		context = AppServices.getApplicationContext();
		manager = ActivationManager.getInstance(context);
	}

	@Override
	public boolean activate(Handler h) {
		Logger2.v("SMCTokenActivation", "Starting activation");
		
		ConfigManager cfg = ConfigManager.getInstance(context);
		
		manager.startTokenActivation(cfg.getSdkActivationServerURL(),
				tokenHolder.getValue(), h);
		return true;
	}

	static class TokenValue {
		private final String value;

		TokenValue(Object val) {
			// Calls toString on the argument, so a null token throws NullPointerException here,
			// while the Activation is being constructed.
			this.value = val.toString();
		}

		String getValue() {
			return this.value;
		}
	}

}
