/*
 * Makes one blocking JSON POST per call and builds an HttpResponse2 from the outcome. Every path
 * sets status and log before the single callback call. The callback runs on the calling thread
 * after the connection is closed. retryNow and maxRetry are not read here but are passed to the
 * callback unchanged.
 */
package app.core.oaa.request;

import com.google.gson.Gson;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.oaa.data.OAAResponse;

import net.jalvovia.HttpResponse2;
import net.jalvovia.RequestHeaders;

import oaa.auth.ResponseCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Sends one open-access request (POST of JSON) and waits for it, then tells the callback the
 * result: the server's status ("accept"/"reject") on a 200 reply, "oaaTimeout" when it timed out,
 * "oaaUnknown" for anything else. Retrying is the callback's business.
 */
public class RequestSender
{
    private static final String TAG = "SMC.OAA.RequestSender";
    private final String clientName;
    private final RequestHeaders headers;
    private final ResponseCallback callback;

    public RequestSender(String clientName, RequestHeaders headers, ResponseCallback callback)
    {
        this.clientName = clientName;
        this.headers = headers;
        this.callback = callback;
    }

    public HttpResponse2 sendHttpRequestSync(String sessionId, String url, String json, int requestCode, int retryNow,
            int maxRetry, int timeoutSec)
    {
        HttpResponse2 response = new HttpResponse2(url);
        String status;
        String log;
        HttpURLConnection conn = null;
        try
        {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The timeout is given in seconds, so 30 gives 30000 ms for the connect and again for
            // the read.
            conn.setConnectTimeout(timeoutSec * 1000);
            conn.setReadTimeout(timeoutSec * 1000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            // Adds every value of every configured header. addRequestProperty appends values
            // rather than replacing them.
            for (Map.Entry<String, List<String>> h : headers.getHeaders().entrySet())
                for (String value : h.getValue())
                    conn.addRequestProperty(h.getKey(), value);
            OutputStream out = conn.getOutputStream();
            // The JSON is sent as UTF-8 to match the declared content type.
            out.write(json.getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            // Codes of 400 and above take their body from the error stream, which can be null; a
            // null stream gives an empty body.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String body = in == null ? "" : read(in);
            response.setResponseCode(code);
            response.setResponseBody(body);
            // Only a 200 reply is parsed. An empty body parses to null, and a body Gson cannot
            // parse throws into the general catch, which resets the code to -1.
            OAAResponse reply = code == 200 ? new Gson().fromJson(body, OAAResponse.class) : null;
            // For example, a 200 reply whose JSON lacks a status, or any 500 reply, gives
            // "oaaUnknown".
            status = (reply != null && reply.getStatus() != null) ? reply.getStatus() : "oaaUnknown";
            log = String.format("%s request %d for %s: HTTP %d, status %s", clientName, requestCode, sessionId, code, status);
        }
        catch (SocketTimeoutException e)
        {
            // -2 marks a timeout, kept apart from -1 so that callers reading the response can tell
            // the two cases apart.
            response.setResponseCode(-2);
            response.setThrowable(e);
            status = "oaaTimeout";
            log = "request " + requestCode + " for " + sessionId + " timed out";
        }
        catch (Exception e)
        {
            response.setResponseCode(-1);
            response.setThrowable(e);
            status = "oaaUnknown";
            log = "request " + requestCode + " for " + sessionId + " failed: " + e;
        }
        finally
        {
            // Runs on every path, including after a timeout or an error.
            if (conn != null)
                conn.disconnect();
        }
        ConnectionLog.i(TAG, log);
        // Called exactly once per request, whatever the result, so any retry decision rests with
        // the callback.
        callback.onResponse(status, log, sessionId, json, requestCode, retryNow, maxRetry);
        return response;
    }

    private static String read(InputStream in) throws java.io.IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;)
            out.write(buf, 0, n);
        in.close();
        // Decodes the body as UTF-8 whatever charset the server declared.
        return out.toString("UTF-8");
    }
}
