package com.sollevel.auth.fhis.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * FHIS data of one hotspot, read from its JSON record:
 * {"regexes":[{"regex":..,"actionId":..}], "actions":{id:{"type":"http"|"js","action":..,
 * "method":..,"responseRegex":..,"response":{"type":"url"|"content","regex":..,"successActionId":..}}}}.
 * It travels to FHISWebViewActivity as an Intent extra, so it and its parts are Serializable.
 */
public class FhisData implements FhisDataSource, Serializable
{
	private static final long serialVersionUID = 1L;

	private final String rawData;
	/** Page regex to action id, in the order of the record. */
	private final List<String[]> regexActions = new ArrayList<String[]>();
	private final Map<String, FhisAction> actions = new HashMap<String, FhisAction>();

	public FhisData(String rawData) throws JSONException
	{
		this.rawData = rawData;
		JSONObject json = new JSONObject(rawData);
		JSONArray regexes = json.optJSONArray("regexes");
		for (int i = 0; regexes != null && i < regexes.length(); i++)
		{
			JSONObject r = regexes.getJSONObject(i);
			regexActions.add(new String[] { r.getString("regex"), r.optString("actionId", null) });
		}
		JSONObject acts = json.optJSONObject("actions");
		if (acts != null)
		{
			for (java.util.Iterator<String> it = acts.keys(); it.hasNext();)
			{
				String id = it.next();
				actions.put(id, new FhisAction(acts.getJSONObject(id)));
			}
		}
	}

	public String getRawData()
	{
		return rawData;
	}

	public FhisAction getFhisAction(String actionId)
	{
		return actionId == null ? null : actions.get(actionId);
	}

	/** Pairs of {regex, actionId}. */
	public List<String[]> getRegexActions()
	{
		return regexActions;
	}

	@Override
	public String toString()
	{
		return rawData;
	}
}
