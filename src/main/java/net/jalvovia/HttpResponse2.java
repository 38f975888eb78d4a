package net.jalvovia;

import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicHeader;

/**
 * <h1>Class to represent a http resonse.</h1> This class holds the response
 * body in human readable string.
 */
public class HttpResponse2 implements Serializable {

    /**
     * Holds headerfields returned from the http request executed.
     */
    private Map<String, List<String>> headerFields;

    /**
     * Holds response body from the http request executed.
     */
    private String responseBody;

    private Throwable throwable;

    /**
     * Response code from the http request.
     */
    private int responseCode = -1;

    /**
     * The ID of the request that generated the response.
     */

    private int requestId;

    /** The URL associated. */
    private final String url;

    /** Response message. */
    private String responseMessage;

    private InputStream inputStream;

    private BasicHeader[] apacheHeaders;

    /**
     * Construct a HttpResponse2.
     *
     * @param url
     *            - The URL this response is associated with.
     */
    public HttpResponse2(String url) {
	this.url = url;
	System.currentTimeMillis();
    }

    /**
     * Construct a HttpResponse2 setting the request ID and URL.
     *
     * @param iRequestId
     *            - The ID of the request that generated the response.
     * @param connInfo
     *            - The {@link URLConnectionClient.ConnectionInfo} used by the connection.
     * @param url
     *            - The URL this response is associated with.
     */
    protected HttpResponse2(int iRequestId, URLConnectionClient.ConnectionInfo connInfo, String url) {
	this.requestId = iRequestId;
	String debugStr = connInfo.toString();
	this.url = url;
    }

    /**
     * The retry count is not kept.
     *
     * @param iRetryCount
     *            - Number of retries.
     */
    void setRetryCount(int iRetryCount) {
    }

    /**
     * The elapsed time is not kept.
     *
     * @param lElapsedTime
     *            - elapsedTime.
     */

    void setElapsedTime(long lElapsedTime) {
    }

    /**
     * Set the ID of the request that generated this response.
     *
     * @param iRequestId
     *            - The ID of the request that generated the response.
     */
    void setRequestId(int iRequestId) {
	this.requestId = iRequestId;
    }

    /**
     * Set the response message.
     *
     * @param responseMessage
     *            - Response message
     */
    void setResponseMessage(String responseMessage) {
	this.responseMessage = responseMessage;
    }

    /**
     * The redirect URL is not kept.
     *
     * @param sRedirectUrl
     *            - Redirect URL.
     */
    void setRedirectUrl(String sRedirectUrl) {
    }

    /**
     * Trailers are not kept.
     *
     * @param trailers
     *            - trailers.
     */
    void setTrailers(Map<String, List<String>> trailers) {
    }

    /**
     * The request time is not kept.
     *
     * @param lTimeMS
     *            - Request time in ms
     */
    void setSentTime(long lTimeMS) {
    }

    /**
     * The received time is not kept.
     *
     * @param lTimeMS
     *            - Received time.
     */
    void setReceivedTime(long lTimeMS) {

    }

    /**
     * The connect time is not kept.
     *
     * @param lTimeMS
     *            - Connect time.
     */
    void setConnectTime(long lTimeMS) {
    }

    /**
     * The content encoding is not kept.
     *
     * @param encoding
     *            - content encoding.
     */

    void setEncoding(String encoding) {
    }

    /**
     * The content type is not kept.
     *
     * @param strContentType
     *            - content type
     */
    void setContentType(String strContentType) {
    }

    void setApacheHeaders(BasicHeader[] headers) {
	apacheHeaders = headers;

    }

    public BasicHeader[] getApacheHeaders() {
	return apacheHeaders;
    }

    public Map<String, List<String>> getHeaderFields() {
	return headerFields;
    }

    public int getRequestId() {
	return requestId;
    }

    /**
     * @return the response body.
     */
    public String getResponseBody() {
	return responseBody;
    }

    /**
     * Get Response Code recieved from the server. Redirect codes are reported
     * as 302.
     *
     * @return - Response code
     */
    public int getResponseCode() {

	int responseCode = this.responseCode;

	switch (responseCode) {
	case java.net.HttpURLConnection.HTTP_MOVED_PERM:
	case java.net.HttpURLConnection.HTTP_MOVED_TEMP:
	case java.net.HttpURLConnection.HTTP_SEE_OTHER:
	case 307:
	case 308:
	    responseCode = java.net.HttpURLConnection.HTTP_MOVED_TEMP;
	    break;
	}

	return responseCode;
    }

    /**
     *
     * @return the response message.
     */
    public String getResponseMessage() {
	return responseMessage;
    }

    public Throwable getThrowable() {
	return throwable;
    }

    /**
     * @return The URL this response is associated with.
     */
    public String getURL() {
	return url;
    }

    public boolean isSuccess() {
	return throwable == null;
    }

    public void setHeaderFields(Map<String, List<String>> headerFields) {
	this.headerFields = headerFields;
    }

    public void setResponseBody(String responseBody) {
	this.responseBody = responseBody;
    }

    public void setResponseCode(int responseCode) {
	this.responseCode = responseCode;
    }

    public void setThrowable(Throwable throwable) {
	this.throwable = throwable;
    }

    @Override
    public String toString() {
	StringBuilder b = new StringBuilder();
	if (getRequestId() != -1) {
	    b.append(String.format("RequestID : %s\n", getRequestId()));
	}
	if (isSuccess()) {
	    b.append(String.format("Response code : %s\n", getResponseCode()));
	    b.append(String.format("Response body : %s\n", getResponseBody()));

	} else {
	    b.append(String.format("Exception : %s\n", getThrowable().getMessage()));
	}
	return b.toString();
    }

    void setInputStream(InputStream inputStream) {
	this.inputStream = inputStream;
    }

}
