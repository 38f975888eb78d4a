/*
 * Carries the FHIS login data together with the AmIOn URL list, which goes up to AuthParams;
 * FHISAuthenticator.login casts its parameters to this type.
 */
package com.sollevel.auth.fhis;

import app.core.util.AmIOnUrl;

import com.sollevel.auth.AuthParams;
import com.sollevel.auth.fhis.model.FhisLoginData;

import java.util.ArrayList;

public class FHISLoginRequest extends AuthParams {

	private FhisLoginData loginData;

	public FHISLoginRequest(FhisLoginData loginData,ArrayList<AmIOnUrl> amIOnList) {
		super(amIOnList);
		this.loginData = loginData;
	}

	public FhisLoginData getFhisLoginData() {
		return loginData;
	} 
}
