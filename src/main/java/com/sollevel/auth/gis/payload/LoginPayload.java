/*
 * Carries login settings into AuthenticateState. The originating server, login URL, TLS protocols
 * and insecure-login permission are set at construction. The credentials, the dynamic-password
 * flag and the retry setting are set afterwards.
 */
package com.sollevel.auth.gis.payload;

import com.sollevel.statemachine.State;

public class LoginPayload extends State
{
	private String username;
	private String password;
	private boolean authRetry;
	private final String originatingServer;
	private final String loginUrl;
	private boolean dynPassword;
	private String[] tlsProtocols;
	private final boolean allowedInSecureLogin;
	
	
	/**
	 * The username and password stay null, and both flags false, until setUserCreds and
	 * setAuthRetry are called; with no credentials, buildPostData logs an error and an empty body
	 * is sent.
	 */
	public LoginPayload(String originatingServer,String loginUrl, String unused, String[] tlsProtocols, boolean allowedInSecureLogin)
	{
		this.originatingServer = originatingServer;
		this.loginUrl = loginUrl;
		this.tlsProtocols = tlsProtocols;
		this.allowedInSecureLogin = allowedInSecureLogin;
	}
	
	public boolean getAllowedInSecureLogin(){
		return this.allowedInSecureLogin;
	}
	
	public boolean getAuthRetry()
	{
		return authRetry;
	}
	
	public String getLoginURL()
	{
		return loginUrl;
	}
	
	public String getOriginatingServer()
	{
		return originatingServer;
	}
	
	public String getPassword()
	{
		return password;
	}
	
	public String[] getTLSProtocols()
	{
		return tlsProtocols;
	}
	
	public String getUsername()
	{
		return username;
	}
	
	public boolean hasDynPassword()
	{
		return this.dynPassword;
	}
	
	public void setAuthRetry(boolean authRetry)
	{
		this.authRetry = authRetry;
	}
	
	/**
	 * Replaces the username, password and dynamic-password flag in a single call, so the three
	 * describe the same credentials.
	 */
	public void setUserCreds(String username, String password, boolean hasDynPassword)
	{
		this.username = username;
		this.password = password;
		this.dynPassword = hasDynPassword;
	}
}
