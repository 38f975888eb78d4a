package client.core.net.http;

import net.jalvovia.HttpResponse2;

/**
 * Result of an asynchronous ApacheHttpClient request: onSuccess for any HTTP reply (whatever its
 * status), onError when no reply came (negative codes: -1 I/O, -2 timeout, -3 connect, -4 SSL).
 */
public abstract class HttpResponseCallback
{
    public abstract void onSuccess(HttpResponse2 response);

    public abstract void onError(HttpResponse2 response);
}
