package com.sollevel.auth.fhis.model;

import java.io.Serializable;

/**
 * The rule checked on the page an FHIS action leads to: the regex is matched against the page's
 * "url" or "content" (the type), and a match selects the success action.
 */
public class FhisActionResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String mResponseType;
	private final String mResponseRegex;
	private final String mResponseSuccessActionId;

	public FhisActionResponse(String responseType, String responseRegex, String responseSuccessActionId)
	{
		mResponseType = responseType;
		mResponseRegex = responseRegex;
		mResponseSuccessActionId = responseSuccessActionId;
	}

	public String getmResponseType()
	{
		return mResponseType;
	}

	public String getmResponseRegex()
	{
		return mResponseRegex;
	}

	public String getmResponseSuccessActionId()
	{
		return mResponseSuccessActionId;
	}

	@Override
	public String toString()
	{
		return String.format("FhisActionResponse{type=%s, regex=%s, successActionId=%s}", mResponseType,
				mResponseRegex, mResponseSuccessActionId);
	}
}
