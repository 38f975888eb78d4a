package app.core.connect.payload;

import net.jalvovia.HttpResponse2;

/**
 * The AmIOn result that sent a connection to pre-auth: the URL tested, the response expected and
 * the response received.
 */
public class PreAuthInfo {
    private final String url;
    private final String expectedResponse;
    private final HttpResponse2 response;

    public PreAuthInfo(String url, String expectedResponse, HttpResponse2 response) {
        this.url = url;
        this.expectedResponse = expectedResponse;
        this.response = response;
    }

    public String getUrl() {
        return url;
    }

    public String getExpectedResponse() {
        return expectedResponse;
    }

    public HttpResponse2 getResponse() {
        return response;
    }
}
