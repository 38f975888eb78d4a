/*
 * Holds one authentication service read from the policy XML: its auth method, the API endpoints it
 * exposes keyed by ApiCategory, and its portals keyed by referral id. The parser fills the
 * package-visible maps directly, and callers receive copies made by clone.
 */
package inflight.policy;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AuthService
{
	/**
	 * The LinkedHashMap keeps categories in the order the parser added them; a repeated category
	 * replaces the earlier Api.
	 */
	HashMap<ApiCategory, Api> apis = new LinkedHashMap<ApiCategory, Api>();
	HashMap<String, Portal> portals = new LinkedHashMap<String, Portal>();
	public final String authMethod;
	
	public AuthService(String authMethod)
	{
		this.authMethod = authMethod;
	}
	public Api getApi(ApiCategory category){return apis.get(category);}
	
	public static class Api
	{
		public String url;
		public String userAgent;
		public int retryInterval;
		
		@Override
		public String toString()
		{
			return "Api{url=\""+url+"\", userAgent=\""+userAgent+"\", retryInterval="+retryInterval+"}";
		}
		
		@Override
		public Api clone()
		{
			Api newInstance = new Api();
			newInstance.url = url;
			newInstance.userAgent = userAgent;
			newInstance.retryInterval = retryInterval;
			return newInstance;
		}
	}
	
	public static class Portal
	{
		public String airlineCode;
		public String userVisible;
		public String url;
		public String userAgent;
		
		@Override
		public String toString()
		{
			return "Portal{airlineCode=\""+airlineCode+"\", userVisible="+userVisible+"\"}";
		}
		
		@Override
		public Portal clone()
		{
			Portal newInstance = new Portal();
			newInstance.airlineCode = airlineCode;
			newInstance.userVisible = userVisible;
			newInstance.url = url;
			newInstance.userAgent = userAgent;
			return newInstance;
		}
	}
	
	/**
	 * Builds fresh maps, so entries added to or removed from the copy leave this instance
	 * unchanged; each Api is copied through Api.clone.
	 */
	@Override
	public AuthService clone()
	{
		AuthService newInstance = new AuthService(authMethod);
		for(Map.Entry<ApiCategory, Api> entry : apis.entrySet())
			newInstance.apis.put(entry.getKey(), entry.getValue().clone());
		
		for(Map.Entry<String, Portal> entry : portals.entrySet())
			newInstance.portals.put(entry.getKey(), entry.getValue());
		
		return newInstance;
	}
}
