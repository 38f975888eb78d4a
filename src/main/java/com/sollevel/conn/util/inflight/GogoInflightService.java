/*
 * Runs the inflight checks for one AuthService config. checkInflightStatus sends an asynchronous
 * GET to the service-status API, and handleServiceStatusResponse parses the reply. If the service
 * reports itself valid, requestArchitectureCheck sends the arch-check GET, and
 * handleArchitectureResponse turns that reply into NEW or OLD, retrying when the body mentions a
 * 503 error. Results reach the client only through the inherited callback (onServiceStatus,
 * onArchitectureStatus, onParseException). getFlightInformation is a separate path that parses
 * flight details and broadcasts a FlightInfoAvailableEvent on the EventBus. Each request gets its
 * own ResponseHandler, and mArchCheckRetries is shared by every arch-check attempt of an instance.
 */
package com.sollevel.conn.util.inflight;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Network;
import android.os.Build;

import app.connect.NetworkTransportHelper;
import app.connectivity.bus.EventBus;
import net.jalvovia.ClientFactory;
import net.jalvovia.HttpCallback;
import net.jalvovia.HttpResponse2;
import net.jalvovia.IpassHttpClient;
import inflight.policy.ApiCategory;
import inflight.policy.AuthService;
import app.core.util.ClientConfig;
import app.util.StringUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.openmobile.proguard.NonObfuscateable;
import com.sollevel.events.FlightInfoAvailableEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.lang.ref.WeakReference;

import javax.net.SocketFactory;

import okhttp3.HttpUrl;

/**
 * Every notify method skips the call when callback is null, so setServiceStatusCallback must run
 * before checkInflightStatus or the outcome is silently lost.
 */
class GogoInflightService extends InflightService {
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private SocketFactory createSocketFactory() {
        SocketFactory socketFactory = null;
        Network n = NetworkTransportHelper.getInstance(mContext).getTransportNetwork();
        if (n != null) {
            socketFactory = n.getSocketFactory();
        }
        return socketFactory;
    }
    
    /**
     * Accepts two body shapes: a wrapped {"Response":{...}} form, tried first, and a bare
     * {"statusCode":..,"serviceStatus":{..}} form as fallback. Unreachable or unparseable content
     * ends in SUCCESS, so the client is never left waiting; parse problems also fire
     * onParseException.
     */
    void handleServiceStatusResponse(String response) {
        if (StringUtils.isNullOrEmpty(response)) {
            // if we can't contact the service at all, assume there is no Arch Check and notify the client immediately
            notifyServiceStatus(ServiceStatus.SUCCESS);
            return;
        }

        // Gson ignores unknown fields, so a bare body such as
        // {"statusCode":200,"serviceStatus":{"serviceStatus":true}} parses here into an envelope
        // whose mResponse is null, and only the fallback parse below reads it.
        ServiceStatusEnvelope svcStatusEnvelope = null;
        try {
            svcStatusEnvelope = new Gson().fromJson(response, ServiceStatusEnvelope.class);
        } catch (JsonSyntaxException e) {
            ConnectionLog.error(TAG, e.getMessage());
        }

        if (svcStatusEnvelope != null) {
            ServiceStatusResponse svcStatusResponse = svcStatusEnvelope.mResponse;
            if (svcStatusResponse != null) {
                handleServiceStatus(svcStatusResponse);
            } else {
                // fall back to look for a simple ServiceStatusResponse
                try {
                    // Any JSON object yields a non-null result here. An object with neither shape
                    // therefore reaches handleServiceStatus with mStatusCode 0 and ends as SUCCESS
                    // rather than a parse error.
                    svcStatusResponse = new Gson().fromJson(response, ServiceStatusResponse.class);
                } catch (JsonSyntaxException e) {
                    ConnectionLog.error(TAG, e.getMessage());
                }
                if (svcStatusResponse != null) {
                    handleServiceStatus(svcStatusResponse);
                } else {
                    notifyParseException();
                    notifyServiceStatus(ServiceStatus.SUCCESS);
                }
            }
        } else {
            notifyParseException();
            notifyServiceStatus(ServiceStatus.SUCCESS);
        }
    }

    /**
     * Only statusCode 200 with serviceStatus true proceeds to the architecture check, and that
     * path sends no onServiceStatus of its own. Code 200 with serviceStatus false reports FAILURE.
     * Code 200 without a serviceStatus object is a parse error plus SUCCESS, and any other code,
     * including an absent one read as 0, reports SUCCESS.
     */
    private void handleServiceStatus(ServiceStatusResponse svcStatusResponse) {
        if (svcStatusResponse.mStatusCode == 200) {
            ServiceStatusBody serviceStatus = svcStatusResponse.mServiceStatus;
            if (serviceStatus != null) {
                final boolean isServiceValid = serviceStatus.mServiceStatus;
                if (isServiceValid) {
                    ConnectionLog.info(TAG, "Service check successful! Checking Arch");
                    requestArchitectureCheck();
                } else {
                    // This branch is reached only when the flag is false, so the message always
                    // shows false with code 200.
                    final String message = String.format("Service check failed because statusCode = %d and serviceStatus = %s",
                            svcStatusResponse.mStatusCode, false);
                    ConnectionLog.info(TAG, message);
                    notifyServiceStatus(ServiceStatus.FAILURE);
                }
            } else {
                notifyParseException();
                notifyServiceStatus(ServiceStatus.SUCCESS);
            }
        } else {
            notifyServiceStatus(ServiceStatus.SUCCESS);
        }
    }

    private void notifyParseException() {
        if (callback != null) {
            callback.onParseException();
        }
    }

    /**
     * Gson model for the flight-info body
     * {"Response":{"flightInfo":{...},"serviceInfo":{"service":...}}}. A flight event is sent only
     * when flightInfo is present.
     */
    private static class FlightResponseEnvelope implements NonObfuscateable {
        @SerializedName(value = "Response")
        private FlightInfoResponse mResponse;
    }
    
    private static class FlightInfoResponse implements NonObfuscateable {
        @SerializedName(value = "flightInfo")
        private FlightDetails mFlightInfo;
        @SerializedName(value = "serviceInfo")
        private ServiceNameInfo mServiceInfo;
    }

    private static class ServiceNameInfo implements NonObfuscateable {
        @SerializedName(value = "service")
        private String mServiceName;
    }

    private static class FlightDetails implements NonObfuscateable {
        @SerializedName(value = "airlineName")
        private String mAirlineName;
        @SerializedName(value = "airlineCode")
        private String mAirlineCode;
        @SerializedName(value = "airlineCodeIata")
        private String mAirlineCodeIata;
        @SerializedName(value = "tailNumber")
        private String mTailNumber;
        @SerializedName(value = "abpVersion")
        private String mAbpVersion;
        @SerializedName(value = "flightNumberInfo")
        private String mFlightNumberInfo;
    }

    /**
     * Wrapped form of the service-status body. mResponse stays null when the top-level "Response"
     * key is absent.
     */
    private static class ServiceStatusEnvelope implements NonObfuscateable {
        @SerializedName(value = "Response")
        private ServiceStatusResponse mResponse;
    }

    /**
     * mStatusCode reads as 0 when the key is missing, which handleServiceStatus treats like any
     * non-200 code.
     */
    private static class ServiceStatusResponse implements NonObfuscateable {
        @SerializedName(value = "statusCode")
        private int mStatusCode;

        @SerializedName(value = "serviceStatus")
        private ServiceStatusBody mServiceStatus;
    }

    /**
     * The flag defaults to false when absent, so a body like {"statusCode":200,"serviceStatus":{}}
     * is reported as FAILURE.
     */
    private static class ServiceStatusBody implements NonObfuscateable {
        @SerializedName(value = "serviceStatus")
        private boolean mServiceStatus;
    }

    /**
     * Architecture is NEW only when statusMsg equals "success" ignoring case and statusCode is
     * 200; every other combination falls to the 503 check or OLD.
     */
    private static class ArchCheckResponse implements NonObfuscateable {
        @SerializedName(value = "statusMsg")
        private String mStatusMsg;
        @SerializedName(value = "statusCode")
        private int mStatusCode;
    }
    private static final String TAG = "SMC.GogoInflightService";
    private final String mAuthMethod;
    private final Context mContext;
    private final AuthService.Api mServiceStatusApi;
    private final AuthService.Api mFlightInfoApi;
    private final AuthService.Api mArchCheckApi;
    /**
     * Counts arch-check requests sent by this instance and is never reset. With the `<= 2` test it
     * takes values 0, 1 and 2 before sending, so at most three requests go out, the first
     * included, before OLD is forced.
     */
    private int mArchCheckRetries = 0;
        
    /**
     * getApi may return null for any category; each use of the three Api fields checks for null
     * before reading it.
     */
    GogoInflightService(AuthService authService, Context context) {
        mAuthMethod = authService.authMethod;
        mServiceStatusApi = authService.getApi(ApiCategory.ServiceStatus);
        mFlightInfoApi = authService.getApi(ApiCategory.FlightInformation);
        mArchCheckApi = authService.getApi(ApiCategory.ArchCheckURL);
        mContext = context;
    }

    // reports FAILURE if the service status request could not be started
    @Override
    public void checkInflightStatus() {
        // When the request does start, the result arrives later through
        // ResponseHandler.onResponse, not from this method.
        boolean success = mServiceStatusApi != null && startRequest(mServiceStatusApi.url, mServiceStatusApi.userAgent, RequestId.SERVICE_STATUS);
        if (!success) {
            notifyServiceStatus(ServiceStatus.FAILURE);
        }
    }

    /**
     * airlineId is always -1 from this service. nextCheckSec comes from getServiceCheckInterval.
     */
    private void notifyServiceStatus(final ServiceStatus serviceStatus) {
        if (callback != null) {
            callback.onServiceStatus(serviceStatus, -1, getServiceCheckInterval());
        }
    }

    private void notifyArchitectureStatus(final ArchitectureStatus archStatus) {
        if (callback != null) {
            callback.onArchitectureStatus(archStatus);
        }
    }
    
    @Override
    public void getFlightInformation() {
        // Unlike checkInflightStatus, nothing is validated or reported here: a null Api does
        // nothing, a success broadcasts an event and a failure is only logged.
        if (mFlightInfoApi != null) {
            new ResponseHandler(this).sendGetRequest(mFlightInfoApi.url, ClientConfig.RateSelector, RequestId.FLIGHT_INFO);
        }
    }

    /**
     * A null or empty body means OLD. A body parsed as success with code 200 means NEW. Any other
     * body, including one that fails to parse (which also fires onParseException), is checked for
     * a 503 message to decide between retry and OLD.
     */
    void handleArchitectureResponse(String response) {
        if (StringUtils.isNullOrEmpty(response)) {
            // assume the old arch if the device is unable to load the Inflight Test page.
            notifyArchitectureStatus(ArchitectureStatus.OLD);
            return;
        }

        ArchCheckResponse archCheckResponse = null;
        try {
            archCheckResponse = new Gson().fromJson(response, ArchCheckResponse.class);
        } catch (JsonSyntaxException e) {
            ConnectionLog.error(TAG, e.getMessage());
        }

        if (archCheckResponse != null) {
            if (archCheckResponse.mStatusMsg != null) {
                if (archCheckResponse.mStatusMsg.equalsIgnoreCase("success") && archCheckResponse.mStatusCode == 200) {
                    notifyArchitectureStatus(ArchitectureStatus.NEW);
                    return;
                }
            } else {
                notifyParseException();
            }
        } else {
            notifyParseException();
        }

        final String errorDetected = "Error 503";
        // Both sides are lowercased, so "ERROR 503" or "error 503" anywhere in the body, for
        // example inside an HTML error page, triggers a retry.
        if (response.toLowerCase().contains(errorDetected.toLowerCase())) {
            ConnectionLog.error(TAG, "Error 503 found");
            // Blocks the thread that delivered the response for 4 seconds before retrying; the
            // retry cap in requestArchitectureCheck ends the loop.
            sleepSeconds(4);
            requestArchitectureCheck();
        } else {
            notifyArchitectureStatus(ArchitectureStatus.OLD);
        }
    }

    /**
     * Zero or negative values skip the sleep. An interrupt ends the sleep early and is only
     * logged.
     */
    private void sleepSeconds(int sec) {
        if (sec > 0) {
            try {
                ConnectionLog.info(TAG, "Sleeping for ", sec, "s");
                Thread.sleep(sec * 1000);
            } catch (InterruptedException e) {
                ConnectionLog.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * Without an arch-check API the flow ends in onServiceStatus SUCCESS instead of an
     * architecture result. With one, the fourth attempt onward reports OLD without sending.
     */
    private void requestArchitectureCheck() {
        if (mArchCheckApi != null) {
            if (mArchCheckRetries <= 2) {
                mArchCheckRetries++;
                new ResponseHandler(this).sendGetRequest(mArchCheckApi.url, mArchCheckApi.userAgent, RequestId.ARCH_CHECK);
            } else {
                ConnectionLog.error(TAG, "Max 503 retry attempts exceeded");
                notifyArchitectureStatus(ArchitectureStatus.OLD);
            }
        } else {
            notifyServiceStatus(ServiceStatus.SUCCESS);
        }
    }

    /**
     * A retryInterval of 120 returns 120, while 0, a negative value or a missing API returns 300.
     */
    int getServiceCheckInterval() {
        // use the configured timeout, or default to 300 seconds
        int timeout = (mServiceStatusApi != null) ? mServiceStatusApi.retryInterval : 0;
        return (timeout > 0) ? timeout : 300;
    }
    
    private boolean startRequest(String url, String queryParams, int requestId) {
        boolean success = false;
        if (!StringUtils.isNullOrEmpty(url)) {
            final HttpUrl httpUrl = HttpUrl.parse(url);
            if (httpUrl != null) {
                new ResponseHandler(this).sendGetRequest(url, queryParams, requestId);
                success = true;
            } else {
                ConnectionLog.error(TAG, String.format("Malformed URL! URL = %s", url));
            }
        }
        return success;
    }

    /**
     * Built fresh for each request. Results for the service are forwarded through mParent and are
     * dropped when the reference has been cleared.
     */
    private class ResponseHandler implements HttpCallback {
        private final WeakReference<GogoInflightService> mParent;
        
        ResponseHandler(GogoInflightService parent) {
            mParent = new WeakReference<>(parent);
        }
        
        /**
         * The response comes back asynchronously to this handler's onResponse, tagged with
         * requestId so it can be routed. The timeout and redirect settings apply to every request
         * type.
         */
        private void sendGetRequest(String url, String queryParams, int requestId) {
            IpassHttpClient.ClientBuilder builder = ClientFactory.getIpassHttpClientBuilder();
            builder.setConnectionTimeout(60);
            builder.setReadTimeout(60);
            builder.setFollowRedirects(true);

            builder.setSocketFactory(createSocketFactory());
            builder.createIpassHttpClient().getAsync(requestId, url, queryParams, null, this);
        }

        @Override
        public void onResponse(HttpResponse2 response) {
            // Routing by success versus failure comes first; each branch then switches on the
            // request id echoed by getRequestId.
            if (response.isSuccess()) {
                handleSuccessResponse(response);
            } else {
                handleFailureResponse(response);
            }
        }

        private void handleFailureResponse(final HttpResponse2 response) {
            if (response.getThrowable() != null) {
                ConnectionLog.error(TAG, response.getThrowable().getMessage());
            }
            
            // A failed status request reports FAILURE. A failed arch check is passed on as a null
            // body, which handleArchitectureResponse turns into OLD without retrying. A failed
            // flight-info request is only logged.
            switch (response.getRequestId()) {
                case RequestId.SERVICE_STATUS:
                    ConnectionLog.error(TAG, "InflightTest test failed");
                    reportServiceFailure();
                    break;
                case RequestId.ARCH_CHECK:
                    ConnectionLog.error(TAG, "InflightTest test failed");
                    forwardArchitectureResponse(null);
                    break;
                case RequestId.FLIGHT_INFO:
                    ConnectionLog.error(TAG, "Flight info request failed");
                    break;
                default:
                    break;
            }
        }

        private void handleSuccessResponse(HttpResponse2 response) {
            switch (response.getRequestId()) {
                case RequestId.SERVICE_STATUS:
                    // A successful call with a non-200 code is treated like a failure for status
                    // and arch requests. Flight info below is parsed regardless of the code.
                    if (response.getResponseCode() == 200) {
                        forwardServiceStatusResponse(response.getResponseBody());
                    } else {
                        reportServiceFailure();
                    }
                    break;
                case RequestId.ARCH_CHECK:
                    if (response.getResponseCode() == 200) {
                        forwardArchitectureResponse(response.getResponseBody());
                    } else {
                        forwardArchitectureResponse(null);
                    }
                    break;
                case RequestId.FLIGHT_INFO:
                    ConnectionLog.info(TAG, "Flight info received!");
                    FlightResponseEnvelope flightResponse = null;
                    try {
                        flightResponse = new Gson().fromJson(response.getResponseBody(), FlightResponseEnvelope.class);
                    } catch (JsonSyntaxException e) {
                        ConnectionLog.error(TAG, e.getMessage());
                    }
                    // A missing envelope, Response or flightInfo, or malformed JSON, ends silently
                    // with no event and no callback.
                    if (flightResponse != null && flightResponse.mResponse != null && flightResponse.mResponse.mFlightInfo != null) {
                        final String abpVersion = flightResponse.mResponse.mFlightInfo.mAbpVersion;
                        final String airlineName = flightResponse.mResponse.mFlightInfo.mAirlineName;
                        final String airlineCode = flightResponse.mResponse.mFlightInfo.mAirlineCode;
                        final String airlineCodeIata = flightResponse.mResponse.mFlightInfo.mAirlineCodeIata;
                        final String tailNumber = flightResponse.mResponse.mFlightInfo.mTailNumber;
                        final String flightNumberInfo = flightResponse.mResponse.mFlightInfo.mFlightNumberInfo;
                        ConnectionLog.infoFiltered(1, TAG, "abpVersion:", abpVersion, "airlineName:", airlineName,
                                "airlineCode:", airlineCode, "airlineCodeIata:", airlineCodeIata, "tailNumber:",
                                tailNumber, "flightNumberInfo:", flightNumberInfo);
                        // Stays null when serviceInfo is absent, and null is then passed as the
                        // info's service status.
                        String service = null;
                        if (flightResponse.mResponse.mServiceInfo != null) {
                            service = flightResponse.mResponse.mServiceInfo.mServiceName;
                            ConnectionLog.info(TAG, "service:", service);
                        }

                        EventBus.getInstance().broadcast(new FlightInfoAvailableEvent(
                                new AirlineFlightInfo(mAuthMethod, airlineName, airlineCode, airlineCodeIata,
                                        tailNumber, abpVersion, flightNumberInfo, service)));
                    }
                    break;
                default:
                    break;
            }
        }

        private void reportServiceFailure() {
            // The parent is looked up through the WeakReference here and in the two forwarders
            // below; a null parent drops the result silently.
            if (mParent.get() != null) {
                mParent.get().notifyServiceStatus(ServiceStatus.FAILURE);
            }
        }
        
        private void forwardArchitectureResponse(String response) {
            if (mParent.get() != null) {
                mParent.get().handleArchitectureResponse(response);
            }
        }

        private void forwardServiceStatusResponse(String response) {
            if (mParent.get() != null) {
                mParent.get().handleServiceStatusResponse(response);
            }
        }
    }

    /**
     * Distinct ids sent with each request and read back through getRequestId to pick the handler
     * branch; an unknown id falls to the default case and is ignored.
     */
    private static class RequestId {
        static final int ARCH_CHECK = 11;
        static final int SERVICE_STATUS = 10;
        static final int FLIGHT_INFO = 12;
    }
}
