package com.sollevel.auth.fhis.data;

import com.sollevel.auth.fhis.model.FhisActionResponse;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One FHIS action: an "http" request sent by the authenticate state, or a "js" script the web
 * view runs on the portal page, with the rule that picks the next action.
 */
public class FhisAction implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String actionType;
	private final String action;
	private final String method;
	private final String responseRegex;
	private final FhisActionResponse fhisActionResponse;

	FhisAction(JSONObject json)
	{
		actionType = json.optString("type", "js");
		action = json.optString("action", null);
		method = json.optString("method", "get");
		responseRegex = json.optString("responseRegex", null);
		JSONObject response = json.optJSONObject("response");
		fhisActionResponse = response == null ? null : new FhisActionResponse(response.optString("type", null),
				response.optString("regex", null), response.optString("successActionId", null));
	}

	public String getActionType()
	{
		return actionType;
	}

	public String getAction()
	{
		return action;
	}

	public String getMethod()
	{
		return method;
	}

	public String getResponseRegex()
	{
		return responseRegex;
	}

	public FhisActionResponse getFhisActionResponse()
	{
		return fhisActionResponse;
	}
}
