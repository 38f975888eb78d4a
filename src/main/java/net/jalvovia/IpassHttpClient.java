/*
 * Sends GET and POST requests through OkHttp, either blocking (postSync) or queued with the result
 * delivered to an HttpCallback, and turns every outcome into an HttpResponse2. ClientBuilder
 * gathers timeouts, redirect, logging and pool options. The private constructor takes an OkHttp
 * builder from OkHttpClientProvider and applies those options to it. Each request first goes
 * through prepareRequest, which sets the URL, tag and headers and gives an error response instead
 * if OkHttp rejects them. A fresh OkHttpClient is then built, idle connections are optionally
 * evicted, and the call runs or is enqueued; both paths end in createResponse, which copies code,
 * headers and body and logs the result.
 */
package net.jalvovia;

import app.util.Logger2;
import app.util.StringUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Request.Builder;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Http client using okhttp library, supports sync and async requests.
 */
public class IpassHttpClient {

  /**
   * Base configuration kept for the client's lifetime; execute and enqueueRequest build a new
   * OkHttpClient from it on every request, so the constructor's settings reach each call.
   */
  private final OkHttpClient.Builder         clientBuilder;

  /**
   * The OkHttpClient built for the latest request, null until the first one; evictConnections
   * reads its pool, so it must be assigned before that call.
   */
  private OkHttpClient                       client                  = null;

  private final boolean                      logRequest;
  private final boolean                      logResponse;
  /**
   * When true, idle pooled connections are evicted before each request, so the request cannot
   * reuse one of them.
   */
  private final boolean closeConnectionPool;

  /**
   * Callback of the most recent async call; each getAsync or postAsync overwrites it, and the
   * ResponseCallback constructor reads it once.
   */
  private HttpCallback callback;

  /**
   * Bridges OkHttp's Callback to HttpCallback: both outcomes become an HttpResponse2 through the
   * owner's createResponse and are passed on, on OkHttp's dispatcher thread rather than the
   * caller's.
   */
  private static class ResponseCallback implements Callback {

    private IpassHttpClient owner;
    private final HttpCallback callback;

    public ResponseCallback(IpassHttpClient callerObject) {
      owner = callerObject;
      // Copied at construction, so a later async call that replaces owner.callback does not
      // redirect this call's result.
      callback = callerObject.callback;

    }

    @Override
    public void onFailure(Call httpCall, IOException e) {

      // A network failure still reaches the callback, as a response whose code stays -1 and whose
      // throwable carries the exception message.
      if (owner != null && callback != null) {
        HttpResponse2 httpResponse = owner.createResponse(httpCall.request().url().toString(), httpCall, null, e);
        callback.onResponse(httpResponse);
      }

    }

    @Override
    public void onResponse(Call httpCall, Response httpResponse) throws IOException {
      // Every HTTP status, 4xx and 5xx included, takes this path, and the response counts as
      // successful because no exception is attached.
      if (owner != null && callback != null) {
        HttpResponse2 responseObj = owner.createResponse(httpCall.request().url().toString(), httpCall, httpResponse, null);
        callback.onResponse(responseObj);

      }
    }
  }

  /**
   * Collects options for IpassHttpClient; each setter returns the builder for chaining, and the
   * create methods can be called repeatedly to make independent clients from the same settings.
   */
  public static class ClientBuilder {
    private boolean      followRedirects = false;

    private String[]     allowedTLSVersions;
    private boolean      logRequest      = true;
    private boolean      logResponse     = true;
    /**
     * Both timeouts are in seconds, because the constructor applies TimeUnit.SECONDS, so the
     * default 20 means twenty seconds to connect and twenty per read.
     */
    private int          connectionTimeout     = 20;
    private int          readTimeout        = 20;
    private SocketFactory     socketFactory = null;
    private boolean closeConnectionPool = false;

    public IpassHttpClient createIpassHttpClient() {
      // Passes secure as true, so the constructor uses the provider's one-argument createBuilder
      // and OkHttp's default TLS setup.
      return new IpassHttpClient(socketFactory, followRedirects, allowedTLSVersions, true, connectionTimeout,
                                 readTimeout, logRequest, logResponse, closeConnectionPool);
    }

    /**
     * Passes secure as false, so the constructor takes the provider's path with a TlsSocketFactory
     * limited to the allowed TLS versions.
     */
    public IpassHttpClient createUnsafeIpassHttpClient() {
      return new IpassHttpClient(socketFactory, followRedirects, allowedTLSVersions, false, connectionTimeout,
                                 readTimeout, logRequest, logResponse, closeConnectionPool);
    }

    public ClientBuilder setCloseConnectionPool(boolean iCloseConnectionPool) {
      this.closeConnectionPool = iCloseConnectionPool;
      return this;
    }

    public ClientBuilder setConnectionTimeout(int iConnectionTimeout) {
      this.connectionTimeout = iConnectionTimeout;
      return this;
    }

    public ClientBuilder setFollowRedirects(boolean iFollowRedirects) {
      this.followRedirects = iFollowRedirects;
      return this;
    }

    public ClientBuilder setLogRequest(boolean iLogRequest) {
      this.logRequest = iLogRequest;
      return this;
    }

    public ClientBuilder setLogResponse(boolean iLogRespopnse) {
      this.logResponse = iLogRespopnse;
      return this;
    }

    public ClientBuilder setReadTimeout(int iReadTimeout) {
      this.readTimeout = iReadTimeout;
      return this;
    }

    /**
     * Plain socket factory handed to OkHttp; null keeps OkHttp's default.
     */
    public ClientBuilder setSocketFactory(SocketFactory iSocketFactory) {
      this.socketFactory = iSocketFactory;
      return this;
    }
  }

  /**
   * Start an asynchronous HTTP GET request.
   *
   * @param requestId
   *            - Request id that can be used to track retries.
   * @param url
   *            - Url to be hit.
   * @param userAgent
   *            - User Agent to be sent.
   * @param callback
   *            - {@link HttpCallback}
   */
  public void getAsync(int requestId, String url, String userAgent, HttpCallback callback) {
    // Delegates with no extra headers; the request id becomes the request tag unless it is -1.
    getAsync(requestId, url, userAgent, null, callback);

  }

  public void postAsync(int requestId, String url, String entityString, String encoding, String userAgent,
                        RequestHeaders headers, HttpCallback callback) {
    // An async result has nowhere to go without a callback, so the request is dropped after
    // logging.
    if (callback == null) {
      Logger2.e("SMC.iPassHttpClient", "Callback cannot be null for async requests");
      return;
    }

    // Must be set before enqueueRequest, because ResponseCallback copies this field when it is
    // constructed there.
    this.callback = callback;
    Builder builder = new Request.Builder();
    RequestSetup requestSetup = prepareRequest(requestId, url, userAgent, headers, builder);
    // A rejected URL or header is reported through the callback at once, on the caller's thread,
    // before any network work.
    if (!requestSetup.valid) {
      callback.onResponse(requestSetup.response);
      return;
    }
    // The encoding argument is parsed as the body's media type, for example application/json, and
    // entityString becomes the body.
    builder.post(RequestBody.create(MediaType.parse(encoding), entityString));

    // A failure while building or enqueuing is only logged; the callback is not invoked in that
    // case.
    try {
      enqueueRequest(builder.build());
    } catch (Exception e) {
      Logger2.e("SMC.iPassHttpClient", e.getMessage());
    }
  }

  /**
   * Blocks the calling thread until the server answers or a timeout fails the call; each return
   * path yields an HttpResponse2.
   */
  public HttpResponse2 postSync(int requestId, String url, String entityString, String encoding, String userAgent,
                                RequestHeaders headers) {

    Builder builder = new Request.Builder();
    RequestSetup requestSetup = prepareRequest(requestId, url, userAgent, headers, builder);
    if (!requestSetup.valid) {

      return requestSetup.response;

    } else {

      builder.post(RequestBody.create(MediaType.parse(encoding), entityString));

      try {
        // I/O errors are caught inside execute and come back as a response; this catch covers
        // other runtime failures from building or running the call.
        return execute(builder.build());
      } catch (Exception e) {
        Logger2.e("SMC.iPassHttpClient", e.getMessage());
        return createErrorResponse(url, e);
      }
    }
  }

  /**
   * Execute a http request synchronously.
   *
   * @param request
   *            - http request.
   * @return the response, carrying the exception if the call failed.
   */
  private HttpResponse2 execute(Request request) {
    // A new client is built per request; clients derived from the provider's shared base client
    // through newBuilder share its connection pool.
    client = clientBuilder.build();
    // Eviction has to follow the build above, because it reaches the pool through the client
    // field.
    if (closeConnectionPool) {
      evictConnections();
    }
    Response httpResponse = null;
    Call httpCall = null;
    IOException exception;
    try {
      logRequest(request);
      httpCall = client.newCall(request);
      // Blocks until the response headers arrive; the body is read later, in createResponse via
      // readBody.
      httpResponse = httpCall.execute();
      exception = null;
    } catch (IOException e) {
      exception = e;
      Logger2.e("SMC.iPassHttpClient", e.getMessage());
    }
    // httpCall is assigned before execute can throw, so createResponse can read the request tag
    // even when the call failed.
    return createResponse(request.url().toString(), httpCall, httpResponse, exception);
  }

  /**
   * Construct a HTTP Client.
   *
   * @param socketFactory
   * @param followRedirects
   * @param allowedTLSVersions
   * @param secure
   * @param connectionTimeout
   * @param readTimeout
   * @param iLogRequest
   * @param iLogResponse
   * @param iCloseConnectionPool
   */
  private IpassHttpClient(SocketFactory socketFactory, boolean followRedirects, String[] allowedTLSVersions,
      boolean secure, int connectionTimeout, int readTimeout, boolean iLogRequest, boolean iLogResponse,
      boolean iCloseConnectionPool) {

    this.logRequest = iLogRequest;
    this.logResponse = iLogResponse;
this.closeConnectionPool = iCloseConnectionPool;
    // secure chooses between the provider's plain builder, which keeps OkHttp's default TLS, and
    // the TLS path with a TlsSocketFactory; the host is passed as null, so handshake logs omit it.
    if (secure)
      clientBuilder = OkHttpClientProvider.getInstance().createBuilder(socketFactory);
    else
      clientBuilder = OkHttpClientProvider.getInstance().createBuilder(null, socketFactory, allowedTLSVersions);

    // Applied on top of whichever provider builder was chosen, so every request's client inherits
    // these values.
    clientBuilder.connectTimeout(connectionTimeout, TimeUnit.SECONDS).readTimeout(readTimeout, TimeUnit.SECONDS)
        .followRedirects(followRedirects);

  }

  /**
   * Start an asynchronous HTTP GET request.
   *
   * @param url
   *            - Url to be hit.
   * @param userAgent
   *            - User Agent to be sent.
   * @param callback
   *            - {@link HttpCallback}
   */
  public void getAsync(String url, String userAgent, HttpCallback callback) {
    // No request id (-1) and no extra headers.
    getAsync(url, userAgent, null, callback);
  }

  private RequestSetup prepareRequest(int requestId, String url, String userAgent, RequestHeaders headers, Builder builder) {
    // prepare the request.
    HttpResponse2 response = null;
    boolean valid = true;
    try {
      builder.url(url);
      // Any id other than -1 is stored as the tag and read back by requestId; for example, 7
      // reappears as getRequestId() == 7 on the response.
      if (requestId != -1)
        builder.tag(requestId);

      Headers.Builder responseHeaders = new Headers.Builder();
      // A null or empty user agent leaves the header out, so OkHttp supplies its own default
      // User-Agent.
      if (!StringUtils.isNullOrEmpty(userAgent))
        responseHeaders.add("User-Agent", userAgent);

      // getHeaders returns a copy, so concurrent addHeader calls do not disturb this loop. Each
      // value of a multi-valued header becomes its own header, so Accept mapped to two values adds
      // two Accept headers. OkHttp throws IllegalArgumentException for a header name or value it
      // considers invalid, which is caught below.
      if (headers != null) {
        Map<String, List<String>> allHeaders = headers.getHeaders();
        for (Entry<String, List<String>> entry : allHeaders.entrySet()) {
          List<String> values = entry.getValue();
          for (String val : values) {
            responseHeaders.add(entry.getKey(), val);
          }
        }
      }
      // Replaces any headers on the builder with the assembled set, the user agent included.
      builder.headers(responseHeaders.build());

    } catch (IllegalArgumentException e) {
      // this could be because of malformed url.
      response = createErrorResponse(url, e);
      Logger2.e("SMC.iPassHttpClient", e.getMessage());
      valid = false;
    }

    // response is non-null exactly when valid is false.
    return new RequestSetup(builder, response, valid);
  }

  /**
   * Result of prepareRequest; the builder argument is not kept, because callers use their own
   * reference.
   */
  private static class RequestSetup {
    HttpResponse2 response;
    boolean    valid;

    private RequestSetup(Builder builder, HttpResponse2 response, boolean valid) {
      this.response = response;
      this.valid = valid;
    }
  }

  /**
   * Start an asynchronous HTTP GET request.
   *
   * @param url
   *            - Url to be hit.
   * @param userAgent
   *            - User Agent to be sent.
   * @param headers
   *            - {@link RequestHeaders}
   * @param callback
   *            - {@link HttpCallback}
   */
  public void getAsync(String url, String userAgent, RequestHeaders headers, HttpCallback callback) {
    // Requests made without an id use -1, which leaves them untagged.
    getAsync(-1, url, userAgent, headers, callback);

  }

  /**
   * Start an asynchronous HTTP GET request.
   *
   * @param requestId
   *            - Request id that can be used to track retries.
   * @param url
   *            - Url to be hit.
   * @param userAgent
   *            - User Agent to be sent.
   * @param headers
   *            - {@link RequestHeaders}
   * @param callback
   *            - {@link HttpCallback}
   */
  public void getAsync(int requestId, String url, String userAgent, RequestHeaders headers, HttpCallback callback) {
    if (callback == null) {
      Logger2.e("SMC.iPassHttpClient", "Callback cannot be null for async requests");
      return;
    }

    // Set before enqueueRequest for the same reason as in postAsync: ResponseCallback reads it
    // when constructed.
    this.callback = callback;
    Builder builder = new Request.Builder();
    RequestSetup requestSetup = prepareRequest(requestId, url, userAgent, headers, builder);
    if (!requestSetup.valid) {
      callback.onResponse(requestSetup.response);
      return;
    }
    builder.get();

    try {
      enqueueRequest(builder.build());
    } catch (Exception e) {
      Logger2.e("SMC.iPassHttpClient", e.getMessage());
    }
  }

  /**
   * Used for failures before any call exists; the response holds only the URL and the exception
   * message, with response code -1 and request id left at 0.
   */
  private HttpResponse2 createErrorResponse(String url, Exception e) {
    HttpResponse2 response = new HttpResponse2(url);
    // Only the message is kept; the original exception type and stack trace are dropped.
    response.setThrowable(new Throwable(e.getMessage()));
    return response;

  }

  /**
   * Enqueue http request.
   * 
   * @param iRequest
   *            - http request.
   */
  private void enqueueRequest(Request iRequest) {
    // The request is logged here, before the client is built; execute logs it inside its try
    // instead.
    logRequest(iRequest);
    client = clientBuilder.build();
    if (closeConnectionPool) {
      evictConnections();
    }
    // The ResponseCallback is created after the caller set this.callback, so it captures that
    // callback for this call alone.
    client.newCall(iRequest).enqueue(new ResponseCallback(this));
  }

  /**
   * Evict idle connections
   */
  private void evictConnections() {
    try {
      // Every client comes from the provider's base client, so this pool is shared and evictAll
      // also drops idle connections those other clients could have reused. Exceptions are logged
      // and ignored so that the request still goes ahead.
      ConnectionPool connectionPool = client.connectionPool();
      if (connectionPool != null) {

        Logger2.i("SMC.iPassHttpClient", "connection count:", connectionPool.connectionCount());
        connectionPool.evictAll();
        Logger2.i("SMC.iPassHttpClient", "after evict, connection count:", connectionPool.connectionCount());
      }
    } catch (Exception e) {
      Logger2.e("SMC.iPassHttpClient", "Exception:", e.getMessage());
    }

  }

  /**
   * Build the response object for a finished call.
   *
   * @param url
   * @param httpCall
   * @param httpResponse
   * @param exception
   */

  private HttpResponse2 createResponse(String url, Call httpCall, Response httpResponse, Exception exception) {
    // Used for every finished call, sync or async, successful or not.
    HttpResponse2 response = new HttpResponse2(url);
    // Gives -1 when the request carries no Integer tag.
    response.setRequestId(requestId(httpCall));

    if (httpResponse != null) {
      // Set only when the server answered; the raw code is stored, and
      // HttpResponse2.getResponseCode later reports 301, 303, 307 and 308 as 302.
      response.setResponseCode(httpResponse.code());

      Headers headers = httpResponse.headers();
      if (headers != null) {
        // toMultimap groups repeated headers under one name and keeps every value.
        Map<String, List<String>> headerValues = headers.toMultimap();
        response.setHeaderFields(headerValues);
      }

      // Reads the whole body into memory as one string; OkHttp closes the body after string(),
      // which releases the connection.
      response.setResponseBody(readBody(httpResponse));

    }

    // Only the message is kept; a non-null exception makes isSuccess false even when a status code
    // was set.
    if (exception != null)
      response.setThrowable(new Throwable(exception.getMessage()));

    logResult(response);

    return response;

  }

  /**
   * Read the request id tagged on the call.
   *
   * @param call
   * @return id tagged request id
   */

  private int requestId(Call call) {
    // prepareRequest set the tag only when the id was not -1; a missing or non-Integer tag maps to
    // -1.
    Object requestId = call.request().tag();
    if (requestId != null && requestId instanceof Integer)
      return ((Integer) requestId).intValue();

    return -1;
  }

  /**
   * Read the response body.
   *
   * @param httpResponse
   * @return response body as string or null
   */

  private String readBody(Response httpResponse) {
    ResponseBody body = httpResponse.body();

    if (body != null) {
      try {
        // On a read failure null is returned, so a response can have a status code and headers but
        // no body.
        return body.string();

      } catch (IOException e) {
        Logger2.e("SMC.iPassHttpClient", e.getMessage());
      }
    }

    return null;
  }

  /**
   * Log the request if enabled.
   *
   * @param request
   *            - http request.
   */
  private void logRequest(Request request) {
    if (logRequest)
      Logger2.i("SMC.iPassHttpClient", String.format("Request : %s", request.toString()));

  }

  /**
   * Log the outcome, and the response if enabled.
   *
   * @param response
   */
  private void logResult(HttpResponse2 response) {
    // Always logs success or failure together with the URL, where success means no exception,
    // whatever the status code.
    Logger2.i("SMC.iPassHttpClient", String.format("%s received response for %s", response.isSuccess() ? "Successful" : "Failure",
        response.getURL()));

    // The full toString, body included, is logged only when logResponse is set.
    if (!logResponse)
      return;

    Logger2.i("SMC.iPassHttpClient", String.format("Response : %s", response.toString()));

  }

}
