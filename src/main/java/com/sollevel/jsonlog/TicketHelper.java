/*
 * Builds a log-upload ticket request as JSON from a LogTicket, sends it over HTTP and turns the
 * reply into a TicketResponse. sendTicket calls buildTicketJson, which adds a logDump object and
 * an issue object whose content depends on the ticket's flow: connection data from buildAuthJson
 * or activation data from buildActivationJson. The private TicketHttpRequest sends the body
 * through ApacheHttpClient, reads the status right after the send returns, and hands the listed
 * status codes to parseResponse. ConnectionMetaInfo converts authentication details to and from
 * JSON. LogTicket holds one upload's data and sorts by its createdAt string.
 */
package com.sollevel.jsonlog;

import android.content.Context;

import app.connectivity.util.Branding;
import app.core.util.ClientConfig;
import app.util.Logger2;
import app.util.StringUtils;
import com.app.apache.ApacheHttpClient;
import app.core.http.HttpCallback;
import net.jalvovia.HttpResponse2;

import com.google.gson.Gson;
import com.openmobile.proguard.NonObfuscateable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*******************************************************
 * Ticket class
 * requests a log upload ticket and parses the
 * server response with the upload details
 *******************************************************
 */
public class TicketHelper 
{
	/**
	 * Used only by buildAuthJson, to look up the app id through Branding.
	 */
	private Context context;

	TicketHelper(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Copies the ticket's top-level fields straight into keys; org.json's put removes the key when
	 * the value is null, so unset String fields are simply absent from the request.
	 */
	private JSONObject buildTicketJson(LogTicket ticket) throws JSONException
	{
		JSONObject jsonRequest = new JSONObject();
		
		jsonRequest.put("installId", ticket.installId);
		jsonRequest.put("platform", ticket.platform);
		jsonRequest.put("clientVersion", ticket.clientVersion);
		jsonRequest.put("productName", ticket.productName);
		jsonRequest.put("version", ticket.version);
		jsonRequest.put("companyId", ticket.companyId);
		jsonRequest.put("profileId", ticket.profileId);
		jsonRequest.put("dialerId", ticket.dialerId);
		jsonRequest.put("osVersion", ticket.osVersion);
		jsonRequest.put("timezone", ticket.timeZone);
		jsonRequest.put("nai", ticket.nai);
		jsonRequest.put("email", ticket.email);
		// Groups the log's size and version under one key, for example "logDump": {"size": 2048,
		// "version": ...}.
		JSONObject logDump = new JSONObject();
		logDump.put("size", ticket.logSize);
		logDump.put("version", ticket.logVersion);
		jsonRequest.put("logDump", logDump);
		jsonRequest.put("issue", buildIssueJson(ticket));
		
		return jsonRequest;
	}
	

	private JSONObject buildIssueJson(LogTicket ticket) throws JSONException
	{
		JSONObject jsonIssue = new JSONObject();
		// flow is always written first. A flow of "connection" in any letter case adds the auth
		// block under the lowercase key "connection", "activation" adds the Gson-built block, and
		// any other non-empty flow adds nothing more.
		jsonIssue.put("flow", ticket.flow);
		
		if (!StringUtils.isNullOrEmpty(ticket.flow))
		{
			if (ticket.flow.equalsIgnoreCase("connection"))
			{
				jsonIssue.put("connection", buildAuthJson(ticket));
			}
			else if (ticket.flow.equalsIgnoreCase("activation"))
			{
				jsonIssue.put("activation", buildActivationJson(ticket.activationInfo));			
			}
		}
		
		return jsonIssue;
	}
	
	/**
	 * Synchronized, so one helper instance sends one ticket at a time. The method builds the body,
	 * logs a filtered copy, sets the headers and sends with method code 1, asking for the reply to
	 * be read. It returns whatever TicketHttpRequest.sendHttpRequest yields, which includes null
	 * when the reply body fails to parse.
	 */
	synchronized TicketResponse sendTicket(LogTicket ticket, String url)
	{
		JSONObject jsonRequest = null;
		
		try 
		{
			jsonRequest = buildTicketJson(ticket);
			// The logged text goes through two Branding filters keyed on ticket.nai, so the
			// request is not written to the log verbatim.
			Logger2.i("SMC.TicketHelper", new Object[]{"Send data to get ticket id : ", Branding.getLogFilteredString(Branding.obfuscateParam(jsonRequest.toString(), ticket.nai, 2, false), 2)});
		} 
		catch (JSONException je)
		{
			Logger2.e("SMC.TicketHelper", je.getMessage());
		}

		TicketHttpRequest ticketRequest = new TicketHttpRequest(ClientConfig.USER_AGENT);
		ApacheHttpClient headers = ticketRequest.getHttpClient();
		headers.setHeader("x-api-key", "YOUR_API_KEY");
		headers.setContentType("application/json");
		// The client's own body and response logging is switched off; the filtered line above is
		// the only log of the request.
		headers.setLogPostData(false);
		headers.setLogResponseData(false);
		// Passing true makes the client read the reply, and only on that path can sendHttpRequest
		// return a TicketResponse.
		return ticketRequest.sendHttpRequest(url, 1, jsonRequest.toString(), true); //send as JSON request
	}
	
	/**
	 * Carries only the status code; every other field keeps its default of null or 0.
	 */
	private TicketResponse createErrorResponse(int statusCode)
	{
		TicketResponse ticketResponse = new TicketResponse();
		ticketResponse.statusCode = statusCode;
		
		return ticketResponse;
	}
	
	/**
	 * Returns null for a null body. Status 201 is a new ticket with upload details, 200 carries
	 * only dncs, and any other code is parsed as an error body. A missing key throws
	 * JSONException, which the caller logs before returning null.
	 */
	private TicketResponse parseResponse(String responseData, int statusCode) throws JSONException 
	{
		TicketResponse ticketResponse = null;
		
		if (responseData == null)
		{
			return ticketResponse;
		}
		
		if (statusCode == 201)
		{
			ticketResponse = new TicketResponse();
			JSONObject jsonResponse = new JSONObject(responseData);
			String ticketId = jsonResponse.getString("ticketId");
			String timeStamp = jsonResponse.getString("createdAt");
			
			ticketResponse.ticketId = ticketId;
			ticketResponse.timeStamp = timeStamp;
			//parse inner object fileUpload
			JSONObject jsonFileUploadResponse = jsonResponse.getJSONObject("fileUpload");
			
			String scheme = jsonFileUploadResponse.getString("scheme");
			String url = jsonFileUploadResponse.getString("url");
			long fileSize = jsonFileUploadResponse.getLong("maxFileSize");
			long expiryTime = jsonFileUploadResponse.getLong("expires");
			
			ticketResponse.statusCode = statusCode;
			ticketResponse.scheme = scheme;
			ticketResponse.logCollectorUrl = url;
			ticketResponse.maxFileSize = fileSize;
			ticketResponse.expires = expiryTime;
			
			// The two locals are reused to walk fileUpload.config.headers, so the JSON must have
			// the shape {"config": {"method": ..., "headers": {"content-type": ...}}}.
			jsonResponse = jsonFileUploadResponse.getJSONObject("config");
			String httpMethod = jsonResponse.getString("method");
			jsonFileUploadResponse = jsonResponse.getJSONObject("headers");
			String contentType = jsonFileUploadResponse.getString("content-type");
			ticketResponse.contentType = contentType;
			ticketResponse.uploadMethod = httpMethod;
		}
		else if (statusCode == 200)
		{
			ticketResponse = new TicketResponse();
			JSONObject jsonResponse = new JSONObject(responseData);
			long dncs = jsonResponse.getLong("dncs");
			ticketResponse.dncs = dncs;
			ticketResponse.statusCode = statusCode;
		}
		else 
		{
			ticketResponse = new TicketResponse();
			JSONObject jsonResponse = new JSONObject(responseData);
			String errorCode = jsonResponse.getString("errorCode");
			String message = jsonResponse.getString("message");
			String timeStamp = jsonResponse.getString("timestamp");
			String status_code = jsonResponse.getString("status");
			
			ticketResponse.errorCode = errorCode;
			ticketResponse.errorMessage = message;
			ticketResponse.timeStamp = timeStamp;
			// The status code is taken from the body's "status" string rather than the HTTP code,
			// so "404" becomes 404; a non-numeric value throws NumberFormatException, which is not
			// a JSONException and propagates out of sendTicket.
			ticketResponse.statusCode = Integer.parseInt(status_code);
		}
		
		return ticketResponse;
	}
	
	/**
	 * Holds either success fields (ticket and upload details for 201, dncs for 200) or error
	 * fields; parseResponse fills only the group its branch handles, and the rest keep their
	 * defaults.
	 */
	static class TicketResponse
	{
		public int statusCode;
		//valid response
		String ticketId, logCollectorUrl;
		long maxFileSize;
		String scheme;
		long expires; //expiration time
		public String contentType;
		public String uploadMethod;
		public String timeStamp; //server timestamp
		//error response
		public String errorCode;
		public String errorMessage;
		long dncs;
		
		@Override
		public String toString()
		{
			// Null strings print as empty and numbers as their values, giving text like
			// "Response[status : 404, ticketId : , ...]".
			StringBuilder sb = new StringBuilder();
			sb.append("Response[")
			.append(formatField("status", String.valueOf(statusCode))).append(", ")
			.append(formatField("ticketId", StringUtils.null2Empty(ticketId))).append(", ")
			.append(formatField("logCollectorUrl", StringUtils.null2Empty(logCollectorUrl))).append(", ")
			.append(formatField("fileSize", String.valueOf(maxFileSize))).append(", ")
			.append(formatField("scheme", StringUtils.null2Empty(scheme))).append(", ")
			.append(formatField("expires", String.valueOf(expires))).append(", ")
			.append(formatField("contentType", StringUtils.null2Empty(contentType))).append(", ")
			.append(formatField("method", StringUtils.null2Empty(uploadMethod))).append(", ")
			.append(formatField("timeStamp", StringUtils.null2Empty(timeStamp))).append(", ")
			.append(formatField("errorCode", StringUtils.null2Empty(errorCode))).append(", ")
			.append(formatField("message", StringUtils.null2Empty(errorMessage))).append(", ")
			.append(formatField("dncs", String.valueOf(dncs))).append("]");
			
			return sb.toString();
		}
		
		private String formatField(String key, String value)
		{
			return String.format("%s : %s", key, StringUtils.null2Empty(value));
		}
	}
	
	/**
	 * Inner, non-static class, so it can call the enclosing helper's parseResponse and
	 * createErrorResponse. It registers itself as the client's callback, but that callback does
	 * nothing, so results come only from the return value of sendHttpRequest.
	 */
	private class TicketHttpRequest implements HttpCallback
	{
		ApacheHttpClient httpClient = null;
		public TicketHttpRequest(String userAgent)
		{
			httpClient = new ApacheHttpClient(this, userAgent);
		}
		
		public ApacheHttpClient getHttpClient()
		{
			return httpClient;
		}
		
		@Override
		public void httpInterfaceCallback(HttpResponse2 httpResponse)
		{
			// no-op
		}

		/**
		 * Sends the request and parses the response for the status codes that carry a JSON body;
		 * any other status code yields a response holding only that code.
		 */
		public TicketResponse sendHttpRequest(String URI, int httpMethod, String requestData, boolean readResponse)
		{
			boolean ret;
			ret = httpClient.sendHttpRequest(URI, httpMethod, requestData, readResponse, 20);

			if (ret)
			{
				// ret is only logged; a false result does not skip the status check below.
				Logger2.i("sendHttpRequest return value=", ret);
			}

			if (readResponse)
			{
				int status = httpClient.getStatusCode();
				// Only these five codes are parsed from the body. Any other code returns a
				// response holding just that code, so 500 yields statusCode 500 with every other
				// field empty.
				if (status == 200 || status == 201 || 
						status == 400 || status == 401 || 
						status == 404)
				{
					String response = httpClient.getResponseData();
					try
					{
						return parseResponse(response, status);
					}
					catch (JSONException je)
					{
						Logger2.e("SMC.TicketHelper", je.getMessage());
					}
				}
				else
				{
					return createErrorResponse(status);
				}

			}

			// Reached when readResponse is false or when parseResponse threw JSONException.
			return null;
		}
	}
	
	/**
	 * connectionStatusCode is left out when it is 0, the same as in toJson. The key "Sessionid"
	 * keeps this spelling to match parseJson and toJson.
	 */
	private JSONObject buildAuthJson(LogTicket ticket) throws JSONException
	{
		JSONObject jsonAuth = new JSONObject();
		jsonAuth.put("appId", Branding.getAppId(context));
		jsonAuth.put("transactionId", ticket.transactionId);
		jsonAuth.put("ssid", ticket.ssid);
		jsonAuth.put("bssid", ticket.bssid);
		// The timestamp is the ticket's createdAt string, the same value LogTicket sorts on.
		jsonAuth.put("timestamp", ticket.createdAt);
		
		// Without authInfo, the object holds at most the five ticket-level keys written above.
		if (ticket.authInfo != null)
		{
			jsonAuth.put("type", ticket.authInfo.type);
			jsonAuth.put("Sessionid", ticket.authInfo.sessionId);
			if (ticket.authInfo.connectionStatusCode != 0)
				jsonAuth.put("connectionStatusCode", ticket.authInfo.connectionStatusCode); //int
			
			jsonAuth.put("method", ticket.authInfo.method);
			// The auth.types array is added only for a non-empty list. Each entry writes its
			// connectionStatusCode even when it is 0, and uses the key "sessionId", unlike the
			// outer "Sessionid".
			if (ticket.authInfo.authEntries.size() > 0)
			{
				JSONArray jsonAuthTypes = new JSONArray();
				for (ConnectionMetaInfo.AuthEntry entry : ticket.authInfo.authEntries)
				{
					JSONObject jsonAuthEntsry = new JSONObject();
					jsonAuthEntsry.put("method", entry.method);
					jsonAuthEntsry.put("connectionStatusCode", entry.connectionStatusCode);
					jsonAuthEntsry.put("sessionId", entry.sessionId);
					jsonAuthTypes.put(jsonAuthEntsry);
				}
				
				JSONObject auth = new JSONObject();
				auth.put("types", jsonAuthTypes);
				jsonAuth.put("auth", auth);
			}
			
		}
		
		return jsonAuth;
		
	}
	
	/**
	 * Gson's string output is parsed again into a JSONObject so it nests as an object rather than
	 * a quoted string; a null info yields {}.
	 */
	private JSONObject buildActivationJson(ActivationMetaDataInfo info) throws JSONException
	{
		if(info != null){
			JSONObject jsonActivation = new JSONObject(info.toJsonString());
			return jsonActivation;
		}
		else
			return new JSONObject();
		
	}
	
	/**
	 * parseJson and toJson use the same keys, so toJson output parses back into equal fields.
	 */
	public static class ConnectionMetaInfo 
	{
		String type;
		String sessionId;
		public int connectionStatusCode;
		String method;
		/**
		 * Starts as an empty list, so parseJson can add entries and toJson and buildAuthJson can
		 * iterate without a null check.
		 */
		List<AuthEntry> authEntries = new ArrayList<>(); 
		
		//auth-specific
		static class AuthEntry
		{
			public String method;
			public int connectionStatusCode;
			public String sessionId;
		}
		
		//parse from json string
		public static ConnectionMetaInfo parseJson(String s)
		{
			// Created before the try block, so a parse failure still returns an object holding
			// whatever fields were read before the exception.
			ConnectionMetaInfo connectionInfo = new ConnectionMetaInfo();
			try
			{
				final String TYPE = "type";
				final String SESSION_TIMESTAMP = "Sessionid";
				final String FINAL_CONNECTION_STATUS_CODE = "connectionStatusCode";
				final String METHOD = "method";
				final String AUTH = "auth";
				final int UNKOWN_FIELD = -1;
				final int TYPE_FIELD = 0;
				final int SESSION_TIMESTAMP_FIELD = 1;
				final int FINAL_CONNECTION_STATUS_CODE_FIELD = 2;
				final int METHOD_FIELD = 3;
				final int AUTH_FIELD = 4;//auth-specific
				
				JSONObject json = new JSONObject(s);
				
				Iterator<String> keys = json.keys( ); 
				while (keys.hasNext() )
				{
					String curProp = keys.next(); 
					
					// Each key is first mapped to a field code and then dispatched on that code;
					// an unrecognized key stays at -1 and is skipped.
					int field = UNKOWN_FIELD;
					switch (curProp)
					{
					case TYPE:
						field = TYPE_FIELD;
						break;
					case SESSION_TIMESTAMP:
						field = SESSION_TIMESTAMP_FIELD;
						break;
					case FINAL_CONNECTION_STATUS_CODE:
						field = FINAL_CONNECTION_STATUS_CODE_FIELD;
						break;
					case METHOD:
						field = METHOD_FIELD;
						break;
					case AUTH:
						field = AUTH_FIELD;
						break;
					default:
						break;
					}
					
					switch (field)
					{
					case TYPE_FIELD:
						connectionInfo.type = json.getString(curProp);
						break;
					case SESSION_TIMESTAMP_FIELD:
						connectionInfo.sessionId = json.getString(curProp);
						break;
					case FINAL_CONNECTION_STATUS_CODE_FIELD:
						connectionInfo.connectionStatusCode = json.getInt(curProp);
						break;
					case METHOD_FIELD:
						connectionInfo.method = json.getString(curProp);
						break;
					case AUTH_FIELD:
					{
						// Only the "types" array inside "auth" is read. Each element must hold
						// method, connectionStatusCode and sessionId, otherwise parsing stops at
						// the JSONException and the remaining keys are left unset.
						JSONObject authJson = json.getJSONObject(curProp);
						Iterator<String> authKeys = authJson.keys();
						while(authKeys.hasNext())
						{
							curProp = authKeys.next( );
							switch (curProp)
							{
								case "types":
								{
									//parse a JSON array
									JSONArray jsonAuthTypes = authJson.getJSONArray("types");
									
									for (int i = 0; i < jsonAuthTypes.length(); i++)
									{
										JSONObject jsonAuthType = (JSONObject)jsonAuthTypes.get(i);
										AuthEntry authEntry = new AuthEntry();
										authEntry.method = jsonAuthType.getString("method");
										authEntry.connectionStatusCode = jsonAuthType.getInt("connectionStatusCode");
										authEntry.sessionId = jsonAuthType.getString("sessionId");
										connectionInfo.authEntries.add(authEntry);
									}
								}
								break;
								default:
									break;
							}
									
						}
					}
					default:
						break;
					}
					
				}
				
			}
			catch (JSONException je)
			{
				Logger2.e("JsonMetaInfo", je.getMessage());
			}
			
			return connectionInfo;
		}
		
		 /**
		  * Package-private and used by LogTicket.toString. "auth" is added only when at least one
		  * entry exists, so with no entries and a code of 0 the result holds at most type,
		  * Sessionid and method.
		  */
		 JSONObject toJson()
		{
			JSONObject connectionJson = new JSONObject();

			try 
			{
				connectionJson.put("type", type);
				connectionJson.put("Sessionid", sessionId);
				if (connectionStatusCode != 0)
					connectionJson.put("connectionStatusCode", connectionStatusCode);
				connectionJson.put("method", method);

				JSONObject authJson = new JSONObject();
				JSONArray jsonAuthTypes = new JSONArray();
				for (AuthEntry entry : authEntries)
				{
					JSONObject authType = new JSONObject();
					authType.put("method", entry.method);
					authType.put("connectionStatusCode", entry.connectionStatusCode);
					authType.put("sessionId", entry.sessionId);
					jsonAuthTypes.put(authType);
				}

				if (jsonAuthTypes.length() > 0)
					authJson.put("types", jsonAuthTypes);
				if (authJson.length() > 0)
					connectionJson.put("auth", authJson);
			}
			catch (JSONException je)
			{
				Logger2.e("JsonMetaInfo", je.getMessage());
			}

			return connectionJson;
		}
	}

	public static class ActivationMetaDataInfo implements NonObfuscateable
	{
		ActivationMetaDataInfo(String activationFlowName, String activationSteps , String activationStartTime, String imei, String esn, String meid)
		{
		}

		/**
		 * Returns null for null input; otherwise Gson builds the instance from the string.
		 */
		public static ActivationMetaDataInfo parseJson(String s)
		{
			if (s == null)
				return null;
			
			Gson gson = new Gson();
			return gson.fromJson(s, ActivationMetaDataInfo.class);
		}
		
		public String toJsonString()
		{
			Gson gson = new Gson();
			return gson.toJson(this);
		}
	}
	
	/**
	 * Mutable data for one log upload. toString writes a log-friendly summary, and compareTo
	 * orders tickets by their createdAt strings.
	 */
	public static class LogTicket implements Comparable<LogTicket>
	{
		/**
		 * Used only in toString, to filter nai through Branding.
		 */
		private Context context;
		public LogTicket(Context context)
		{
			this.context = context;
		}
			
		public String installId;
		public String platform;
		public String clientVersion;
		public String productName;
		public String version;
		public String companyId;
		public String profileId;
		public String dialerId;
		public String osVersion;
		public String timeZone;
		public String nai;
		public String email;
		
		public String transactionId;
		public String ssid;
		public String bssid;
		
		public String createdAt;
		public String zipFileName;
		
		public String ticketId;
		public long logSize;
		public String logVersion;
		public String notes;
		
		public String flow;
		
		public int uploadAttempts = 0;
		public long lastUploadAttempt;
		public int errorType;
		
		public ActivationMetaDataInfo activationInfo;
		
		public ConnectionMetaInfo authInfo;
		
		private String formatField(String key, String value)
		{
			return String.format("%s : %s", key, StringUtils.null2Empty(value));
		}
		
		@Override
		public String toString()
		{
			StringBuilder strBuilder = new StringBuilder();

			// The flow value is appended first, so a null flow prints as "null[".
			strBuilder.append(flow).append("[")
			.append(formatField("transactionId", transactionId)).append(", ")
					
			.append(formatField("zipFileName", zipFileName)).append(", ")
			.append(formatField("ticketId", ticketId)).append(", ")
			.append(formatField("ssid", ssid)).append(", ")
			.append(formatField("bssid", bssid)).append(", ")
			.append(formatField("createdAt", createdAt)).append(", ")
			
			.append(formatField("timeZone", timeZone)).append(", ")
			.append(formatField("uploadAttempts", String.valueOf(uploadAttempts))).append(", ")
			.append(formatField("lastUploadAttempt", String.valueOf(lastUploadAttempt))).append(", ")
			.append(formatField("nai", Branding.obfuscateUsername(nai, 2, false, context))).append(", ")
			.append(formatField("email", Branding.getLogFilteredString(email, 2))).append(", ")
			.append(formatField("errorType", String.valueOf(errorType))).append(", ")
			.append(formatField("authInfoList", (authInfo != null? authInfo.toJson().toString():", "))).append("]");
			
			return strBuilder.toString();	
		}
		
		@Override
		public int compareTo(LogTicket other)
		{
			// Compares createdAt as text, so tickets sort by time only if every timestamp string
			// uses one fixed-width format. A null createdAt on either side throws
			// NullPointerException.
			return this.createdAt.compareTo(other.createdAt);
		}
		
	}

}
