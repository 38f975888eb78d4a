/*
 * Poll payload whose poll URL is the login results URL of the given GIS message.
 */
package com.sollevel.auth.gc.payload;

import com.sollevel.auth.gis.message.GisInfo;
import com.sollevel.auth.gis.payload.PollPayload;

public class GcLoginPayload extends PollPayload 
{

	public GcLoginPayload(GisInfo gisInfo) 
	{
		super(gisInfo.getLoginResultsURL());
	}
}
