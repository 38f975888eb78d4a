package oaa.auth;

/**
 Callback interface required by RequestSender to inform call to ResponseCallback interface onResponse() method as a result of synchronous HTTP request.
 */
public interface ResponseCallback {

    /**
     * onResponse
     * @param status Request status
     * @param errorLogMsg Detail log of request
     * @param sessionId Session unique id of the request
     * @param requestParam Request parameters
     * @param responseCode Code of the request type the response belongs to
     * @param retryNum Number of attempt to retry
     * @param maxRetry Maximum number of attempt to retry
     */
    void onResponse(String status, String errorLogMsg, String sessionId, String requestParam,int responseCode, int retryNum, int maxRetry);
}
