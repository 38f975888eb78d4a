package app.core.util;

/** A connectivity ("am I online") test target: URL, the response it must return, User-Agent. */
public class AmIOnUrl {
    private final String url;
    private final String response;
    private final String userAgent;

    public AmIOnUrl(String url, String response, String userAgent) {
        this.url = url;
        this.response = response;
        this.userAgent = userAgent;
    }

    public String getUrl() {
        return url;
    }

    public String getResponse() {
        return response;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
