package app.core.http;

import net.jalvovia.HttpResponse2;

/**
 * Owner of an ApacheHttpClient: told when a request it sent has finished; the client's
 * getStatusCode/getResponseData then hold the result.
 */
public interface HttpCallback
{
    void httpInterfaceCallback(HttpResponse2 response);
}
