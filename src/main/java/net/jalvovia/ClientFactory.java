/*
 * Hands out HTTP client objects: a builder for the OkHttp-based IpassHttpClient, a
 * URLConnectionClient, and ApacheHttpClient instances made from a CA certificate name and,
 * optionally, a list of allowed TLS versions.
 */
package net.jalvovia;

import com.app.apache.ApacheHttpClient;

/**
 * This factory class yields the kinds of HTTP client available.
 */
public final class ClientFactory {

    public static IpassHttpClient.ClientBuilder getIpassHttpClientBuilder() {
	return new IpassHttpClient.ClientBuilder();
    }

    public ApacheHttpClient getApacheInstance(String caCertificateName) {
	return new ApacheHttpClient(null, caCertificateName);
    }

    public URLConnectionClient getURLConnectionInstance() {
	return new URLConnectionClient();
    }

    public ApacheHttpClient getApacheInstance(String caCertificateName, String[] allowedTLSVersions) {
	return new ApacheHttpClient(null, caCertificateName, allowedTLSVersions);
    }
}
