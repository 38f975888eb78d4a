package net.jalvovia;

/**
 * Receives the result of an asynchronous IpassHttpClient request; failures arrive as a response
 * carrying the exception (getThrowable()).
 */
public interface HttpCallback {
    void onResponse(HttpResponse2 response);
}
