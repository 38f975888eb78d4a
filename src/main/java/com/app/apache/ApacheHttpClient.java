/*
 * Every sendHttpRequest form ends in execute. execute opens one HttpURLConnection per request from
 * this instance's shared headers, content type and timeouts, and turns either the reply or the
 * caught exception into an HttpResponse2. The callback form runs execute on a shared thread pool.
 * The boolean form runs it on the calling thread, with its own timeouts for that call. Both copy
 * the code and body into volatile fields before notifying anyone, so those fields hold the result
 * of whichever request finished last.
 */
package com.app.apache;

import app.core.http.HttpCallback;
import client.core.net.http.HttpResponseCallback;
import com.sollevel.jsonlog.connection.ConnectionLog;

import net.jalvovia.HttpResponse2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

/**
 * HTTP client of the login and provisioning code. Requests run on a background thread; redirects
 * are not followed (the callers read the 302 themselves). Verb 0 is GET, any other POST.
 * A request either reports to the callback given with it, or to the owner's httpInterfaceCallback,
 * after which getStatusCode/getResponseData hold its result. Transport errors give negative codes:
 * -1 I/O, -2 read timeout, -3 connect failure, -4 SSL failure.
 */
public class ApacheHttpClient
{
    private static final String TAG = "OM.ApacheHttpClient";
    /**
     * One cached pool serves all instances: idle threads are reused and new ones are started when
     * all are busy, so requests run in parallel rather than queueing.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final HttpCallback owner;
    private final String clientName;
    private final String[] tlsProtocols;
    /**
     * Keeps insertion order, and setting the same name again replaces its value; the whole map is
     * applied to every request of this instance.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private String contentType = "application/x-www-form-urlencoded";
    private boolean logResponseData = true;
    private boolean logPostData = true;
    private boolean logUrl = true;
    private int connectTimeoutMs = 30000;
    private int readTimeoutMs = 30000;
    /**
     * Volatile because a pool thread writes these fields and other threads read them. The code
     * starts at -1, the same value an I/O failure leaves.
     */
    private volatile int statusCode = -1;
    private volatile String responseData;
    private boolean printStackTrace;

    public ApacheHttpClient(HttpCallback owner, String clientName)
    {
        this(owner, clientName, null);
    }

    public ApacheHttpClient(HttpCallback owner, String clientName, String[] tlsProtocols)
    {
        this.owner = owner;
        this.clientName = clientName;
        this.tlsProtocols = tlsProtocols;
    }

    public void setHeader(String name, String value)
    {
        headers.put(name, value);
    }

    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    public void setLogResponseData(boolean log)
    {
        logResponseData = log;
    }

    public void setLogPostData(boolean log)
    {
        logPostData = log;
    }

    /** Whether the request URL is logged (off for URLs that carry credentials). */
    public void setLogUrl(boolean log)
    {
        logUrl = log;
    }

    /** Milliseconds; 0 waits without limit. */
    public void setConnectTimeout(int ms)
    {
        connectTimeoutMs = ms;
    }

    /** Milliseconds; 0 waits without limit. */
    public void setReadTimeout(int ms)
    {
        readTimeoutMs = ms;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public String getResponseData()
    {
        return responseData;
    }

    public void sendHttpRequest(String url, int verb, String body)
    {
        sendHttpRequest(url, verb, body, (HttpResponseCallback) null);
    }

    /** The request id only tells the owner's requests apart in the logs. */
    public void sendHttpRequest(String url, int verb, String body, int requestId)
    {
        ConnectionLog.d(TAG, "request ", requestId, ": ", logUrl ? url : "(url not logged)");
        sendHttpRequest(url, verb, body, (HttpResponseCallback) null);
    }

    /**
     * Sends the request and waits for it (timeout in seconds); the result is then in
     * getStatusCode/getResponseData, and the owner is told unless readResponse is false. True when
     * a reply came.
     */
    public boolean sendHttpRequest(String url, int verb, String body, boolean readResponse, int timeoutSec)
    {
        // execute reads the timeout fields, so they are swapped for this call and restored after
        // it; timeoutSec 10 gives 10000 ms for both connect and read, and 0 waits without limit.
        int savedConnectTimeoutMs = connectTimeoutMs;
        int savedReadTimeoutMs = readTimeoutMs;
        connectTimeoutMs = timeoutSec * 1000;
        readTimeoutMs = timeoutSec * 1000;
        HttpResponse2 response = execute(url, verb, body);
        connectTimeoutMs = savedConnectTimeoutMs;
        readTimeoutMs = savedReadTimeoutMs;
        // Stored before the owner is called, so the owner can read them through the getters.
        statusCode = response.getResponseCode();
        responseData = response.getResponseBody();
        if (readResponse && owner != null)
            owner.httpInterfaceCallback(response);
        // Any HTTP status, 404 included, counts as a reply; only a caught exception returns false.
        return response.getThrowable() == null;
    }

    /** Whether failures are logged with their stack trace. */
    public void printStackTrace(boolean enabled)
    {
        printStackTrace = enabled;
    }

    public void sendHttpRequest(final String url, final int verb, final String body, final HttpResponseCallback callback)
    {
        EXECUTOR.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on a pool thread, so the callback and the owner are called on that thread
                // too.
                HttpResponse2 response = execute(url, verb, body);
                statusCode = response.getResponseCode();
                responseData = response.getResponseBody();
                if (callback != null)
                {
                    // The choice depends on whether an exception was caught, not on the status: a
                    // 500 reply goes to onSuccess, and a read timeout (-2) goes to onError.
                    if (response.getThrowable() == null)
                        callback.onSuccess(response);
                    else
                        callback.onError(response);
                }
                else if (owner != null)
                {
                    // Reached only without a callback; if there is no owner either, the result
                    // stays only in statusCode/responseData.
                    owner.httpInterfaceCallback(response);
                }
            }
        });
    }

    private HttpResponse2 execute(String url, int verb, String body)
    {
        // Built before the try, so the catch can fill the same object with a failure code and the
        // exception.
        HttpResponse2 response = new HttpResponse2(url);
        HttpURLConnection conn = null;
        try
        {
            ConnectionLog.d(TAG, clientName, (verb == 0 ? " GET " : " POST "), logUrl ? url : "(url not logged)",
                    (logPostData && body != null) ? " body: " + body : "");
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(connectTimeoutMs);
            conn.setReadTimeout(readTimeoutMs);
            if (tlsProtocols != null && conn instanceof javax.net.ssl.HttpsURLConnection)
                ConnectionLog.d(TAG, "TLS protocols asked: ", java.util.Arrays.toString(tlsProtocols));
            // Set before the POST branch, so the contentType there replaces any Content-Type
            // header from this map.
            for (Map.Entry<String, String> h : headers.entrySet())
                conn.setRequestProperty(h.getKey(), h.getValue());
            if (verb != 0)
            {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                OutputStream out = conn.getOutputStream();
                // A null body is sent as an empty POST body; the text is encoded as UTF-8.
                out.write((body == null ? "" : body).getBytes("UTF-8"));
                out.close();
            }
            // This call sends the request and reads the status; timeouts, refused connections and
            // TLS failures are thrown here or at getOutputStream.
            int code = conn.getResponseCode();
            Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>();
            // The status line appears in getHeaderFields under a null key; skipping it leaves only
            // named headers.
            for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet())
                if (e.getKey() != null)
                    fields.put(e.getKey(), e.getValue());
            response.setHeaderFields(fields);
            // For 400 and above the body comes on the error stream, where getInputStream would
            // throw; a null stream gives empty text.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = in == null ? "" : read(in);
            // Code and body are set only after the body is fully read; if reading throws, the
            // catch sets a negative code instead.
            response.setResponseCode(code);
            response.setResponseBody(text);
            ConnectionLog.d(TAG, "reply ", code, logResponseData ? ": " + text : "");
        }
        catch (Exception e)
        {
            // A connect timeout is also a SocketTimeoutException, so it gives -2, not -3; any
            // other exception, such as a malformed URL, gives -1.
            int code = e instanceof SSLException ? -4 : e instanceof ConnectException ? -3
                    : e instanceof SocketTimeoutException ? -2 : -1;
            ConnectionLog.e(TAG, "request failed: ", logUrl ? url : "(url not logged)", " ", printStackTrace ? android.util.Log.getStackTraceString(e) : e.toString());
            response.setResponseCode(code);
            response.setThrowable(e);
        }
        finally
        {
            if (conn != null)
                conn.disconnect();
        }
        return response;
    }

    private static String read(InputStream in) throws java.io.IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Copies up to 8 KB per read until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buf)) > 0;)
            out.write(buf, 0, n);
        in.close();
        // The whole body is decoded as UTF-8, whatever charset the reply declares.
        return out.toString("UTF-8");
    }
}
