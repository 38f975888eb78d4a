package app.connect.test;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Network;

import app.connect.NetworkTransportHelper;
import net.jalvovia.ClientFactory;
import net.jalvovia.HttpCallback;
import net.jalvovia.HttpResponse2;
import net.jalvovia.IpassHttpClient;
import app.connectivity.profile.ConfigManager;
import app.core.util.AmIOnDefaults;
import app.core.util.AmIOnUrl;
import app.core.util.ClientConfig;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.ArrayList;

import javax.net.SocketFactory;

/**
 * Class encapsulating 'call AmIOn server' functionality.
 *
 * It also keeps track of the next AmIOn server in the list.
 */
public class AmIOnTester
{
    private ConnectionState state = ConnectionState.UNKNOWN;
    private ConnectionStateListener callback = null;
    private int nextIndex = 0;
    private AmIOnUrl currentTarget;
    private boolean useListResponse = true;

    /**
     * Constants defined for each connection state
     *
     */
    public enum ConnectionState
    {
        UNKNOWN,
        CONNECTED,
        DISCONNECTED,
        WALLED_GARDEN;
    }

    /**
     * Test hook.
     */
    private ConnectionState testOverride = ConnectionState.UNKNOWN;

    /**
     * public listener interface that is used to return connection state asynchronously.
     */
    public interface ConnectionStateListener
    {
        /**
         * Callback that returns connection state asynchronously.
         *
         * @param state returns one of the states indicating internal connectivity.
         */
        public void onTestAmIOnCallback(ConnectionState state, int requestId);
    }

    /**
    * Call this method to register call back to get notified about connection state.
    */
    public void registerCallback(ConnectionStateListener l)
    {
            callback = l;
    }

    /**
     * Call this method to test connection. Default timeout (connection + read) = 20
     */
    public void testConnection(Context context, int requestId)
    {
        testConnection(context, requestId, 20);
    }

    /**
     * Unregister callback
     */
    public void unregistercallback()
    {
        callback = null;
    }

    /**
     * Call this method to test connection.
     * @param context - App or activity context
     * @param timeout - Connection and Read timeout
     */
    public void testConnection(Context context, int requestId, int timeout)
    {
        testConnection(context, requestId, timeout, false);
    }

    private void requestAmIOn(Context c, String url, String requestuuid, int requestId,
                     int timeout, boolean trustUntrusted) {
        SocketFactory factory = createSocketFactory(c);
        AmIOnRequestCallback callback = new AmIOnRequestCallback();
        callback.sendRequest(requestId, url, requestuuid, factory, timeout, trustUntrusted);
    }

    /**
     * Call this method to test connection.
     * @param context - App or activity context
     * @param timeout - Connection and Read timeout
     */
    public void testConnection(Context context, int requestId, int timeout, boolean trustUntrusted)
    {
        System.currentTimeMillis();
        ArrayList<AmIOnUrl> list = ConfigManager.getInstance(context).getAmIOnList();
        // If new list exist, handle requests using round-robin.
        if(list.size() > 0) {
            useListResponse = true;
            currentTarget = list.get(nextIndex++%list.size());
            requestAmIOn(context, currentTarget.getUrl(), ClientConfig.requestTag,
                    requestId, timeout, trustUntrusted);

        }
        else
        {
            useListResponse = false;
            requestAmIOn(context, ConfigManager.getInstance(context).getAmIOnUrl(), ClientConfig.requestTag,
                    requestId, timeout, trustUntrusted);
        }

    }

    @TargetApi(21)
    private SocketFactory createSocketFactory(Context c) {
        SocketFactory factory = null;

        Network network = NetworkTransportHelper.getInstance(c).getTransportNetwork();
        if (network != null) {
            factory = network.getSocketFactory();
        }
        return factory;
    }

    private class AmIOnRequestCallback implements HttpCallback {

        @Override
        public void onResponse(HttpResponse2 response) {
            if (response.isSuccess()) {
                handleSuccessResponse(response);
            } else {
                handleFailure(response);
            }
        }

        private void sendRequest(int reqId, String url, String requestuuid,
                SocketFactory socketFactory, int timeout, boolean followRedirects) {
            IpassHttpClient.ClientBuilder builder = ClientFactory.getIpassHttpClientBuilder();
            builder.setFollowRedirects(followRedirects);
            builder.setSocketFactory(socketFactory);
            builder.setConnectionTimeout(timeout);
            builder.setReadTimeout(timeout);
            IpassHttpClient client = builder.createUnsafeIpassHttpClient();
            client.getAsync(reqId, url, requestuuid, this);
        }

        private void handleFailure(HttpResponse2 response) {
            if(testOverride != ConnectionState.UNKNOWN) {
                ConnectionLog.warn("SMC.TestAmIOn", "TEST_MODE: override with " + testOverride);
                state = testOverride;
            } else {
                state = ConnectionState.DISCONNECTED;
            }
            int responseId = response.getRequestId();
            notifyCallback(responseId);
        }

        private void handleSuccessResponse(HttpResponse2 response) {
            int requestId = response.getRequestId();
            int responseCode = response.getResponseCode();

            String respData = response.getResponseBody();
            // Test override always takes precedence.
            if(testOverride != ConnectionState.UNKNOWN) {
                ConnectionLog.warn("SMC.TestAmIOn", "TEST_MODE: override with " + testOverride);
                state = testOverride;
            } else {
                if (responseCode == 200)
                {
                    String amIOnResponseStr;
                    if(useListResponse) {
                        amIOnResponseStr = currentTarget.getResponse();
                    } else {
                        amIOnResponseStr = AmIOnDefaults.getAmIOnResponse();
                    }
                    if(respData == null || !respData.contains(amIOnResponseStr))
                    {
                        // HTTP status 200 but without expected response
                        state = ConnectionState.WALLED_GARDEN;
                    }
                    else
                    {
                        // successful reply from http server
                        state = ConnectionState.CONNECTED;
                    }
                }
                else if(responseCode > 0)
                {
                    // Non-200 HTTP status, most probably portal
                    state = ConnectionState.WALLED_GARDEN;
                }
                else
                {
                    // e.g. onError, -1 status etc
                    state = ConnectionState.DISCONNECTED;
                }
            }
            notifyCallback(requestId);
        }

        private void notifyCallback(int requestId) {
            if(callback != null) {
                callback.onTestAmIOnCallback(state, requestId);
            }
        }
    };
}
