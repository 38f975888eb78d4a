/*
 * Talks to two HTTP APIs taken from the AuthService at construction. checkInflightStatus and
 * getFlightInformation both go through sendGetRequest. It issues an asynchronous GET over the
 * transport network when one is set, and the response is routed by request id to the matching
 * handler. Every branch of the status path ends in notifyServiceStatus, which fills in a
 * next-check interval and hands status, error code and interval to the inherited callback if one
 * is set. The flight-info path either broadcasts the built flight info or stops after logging.
 */
package com.sollevel.conn.util.inflight;

import android.content.Context;
import android.net.Network;

import app.connect.NetworkTransportHelper;
import app.connectivity.bus.EventBus;
import net.jalvovia.ClientFactory;
import net.jalvovia.HttpCallback;
import net.jalvovia.HttpResponse2;
import net.jalvovia.IpassHttpClient;
import inflight.policy.ApiCategory;
import inflight.policy.AuthService;
import app.util.StringUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.openmobile.proguard.NonObfuscateable;
import com.sollevel.events.FlightInfoAvailableEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;

/**
 * Inflight service of FLT1 airlines. The service status API answers
 * {"ServiceStatus": "Available" | "Unavailable", "ErrorCode": n, "NextCheck": seconds}: Available
 * reports SUCCESS, Unavailable FAILURE with the error code (128/129 name the kind of service
 * failure, -1 when none is given), anything else UNKNOWN, so the next auth service is tried. An
 * unreachable service or an HTTP error is UNKNOWN too, an unparsable answer a parse error and
 * UNKNOWN. There is no architecture check. The flight information API answers the fields of
 * UnitedFlightInfo, which is broadcast as FlightInfoAvailableEvent.
 */
class Flt1InflightService extends InflightService {
    private static final String TAG = "SMC.Flt1InflightService";
    /**
     * Request ids given to getAsync and read back from the response to choose the handler, so the
     * two values must differ.
     */
    private static final int SERVICE_STATUS = 20;
    private static final int FLIGHT_INFO = 21;

    private final String mAuthMethod;
    private final Context mContext;
    private final AuthService.Api mServiceStatusApi;
    private final AuthService.Api mFlightInfoApi;

    /**
     * Gson fills these fields by their SerializedName keys. A missing ErrorCode stays null,
     * because the field is an Integer, and is turned into -1 later. A missing NextCheck becomes 0
     * and falls back in notifyServiceStatus.
     */
    private static class ServiceStatusResponse implements NonObfuscateable {
        @SerializedName(value = "ServiceStatus")
        private String mServiceStatus;
        @SerializedName(value = "ErrorCode")
        private Integer mErrorCode;
        @SerializedName(value = "NextCheck")
        private int mNextCheck;
    }

    /**
     * A key missing from the answer leaves its field null, or false for Synthetic, and the value
     * goes into the builder as it is.
     */
    private static class FlightInfoResponse implements NonObfuscateable {
        @SerializedName(value = "FlightGUID")
        private String mFlightGUID;
        @SerializedName(value = "FlightNumber")
        private String mFlightNumber;
        @SerializedName(value = "NoseNumber")
        private String mNoseNumber;
        @SerializedName(value = "OriginIATA")
        private String mOriginIATA;
        @SerializedName(value = "ArrivalIATA")
        private String mArrivalIATA;
        @SerializedName(value = "DepartureTime")
        private String mDepartureTime;
        @SerializedName(value = "Synthetic")
        private boolean mSynthetic;
    }

    /**
     * Either API reference may be null. Both request methods check before use, and
     * notifyServiceStatus checks again for the retry interval.
     */
    Flt1InflightService(AuthService authService, Context context) {
        mAuthMethod = authService.authMethod;
        mServiceStatusApi = authService.getApi(ApiCategory.ServiceStatus);
        mFlightInfoApi = authService.getApi(ApiCategory.FlightInformation);
        mContext = context;
    }

    /** Without a service status API the status is UNKNOWN at once. */
    @Override
    public void checkInflightStatus() {
        if (mServiceStatusApi == null || StringUtils.isNullOrEmpty(mServiceStatusApi.url)) {
            notifyServiceStatus(ServiceStatus.UNKNOWN, -1, 0);
            return;
        }
        sendGetRequest(mServiceStatusApi, SERVICE_STATUS);
    }

    @Override
    public void getFlightInformation() {
        // Without a flight information API nothing is sent, so no event follows.
        if (mFlightInfoApi != null && !StringUtils.isNullOrEmpty(mFlightInfoApi.url)) {
            sendGetRequest(mFlightInfoApi, FLIGHT_INFO);
        }
    }

    private void sendGetRequest(AuthService.Api api, int requestId) {
        IpassHttpClient.ClientBuilder builder = ClientFactory.getIpassHttpClientBuilder();
        builder.setConnectionTimeout(60);
        builder.setReadTimeout(60);
        builder.setFollowRedirects(true);
        // over the Wi-Fi network when there is one
        Network network = NetworkTransportHelper.getInstance(mContext).getTransportNetwork();
        builder.setSocketFactory(network != null ? network.getSocketFactory() : null);
        builder.createIpassHttpClient().getAsync(requestId, api.url, api.userAgent, null, new HttpCallback() {
            @Override
            public void onResponse(HttpResponse2 response) {
                // Any id other than SERVICE_STATUS is handled as flight info.
                if (response.getRequestId() == SERVICE_STATUS) {
                    handleServiceStatusResponse(response);
                } else {
                    handleFlightInfoResponse(response);
                }
            }
        });
    }

    void handleServiceStatusResponse(HttpResponse2 response) {
        // A transport failure and a non-200 code are treated alike: UNKNOWN, with error code -1
        // and the default next check.
        if (!response.isSuccess() || response.getResponseCode() != 200) {
            ConnectionLog.error(TAG, "Service status request failed: ", response.getResponseCode());
            notifyServiceStatus(ServiceStatus.UNKNOWN, -1, 0);
            return;
        }
        ServiceStatusResponse status = null;
        // A syntax error is only logged. status stays null and takes the parse-error branch below.
        try {
            status = new Gson().fromJson(response.getResponseBody(), ServiceStatusResponse.class);
        } catch (JsonSyntaxException e) {
            ConnectionLog.error(TAG, e.getMessage());
        }
        // Also covers an empty body, for which Gson returns null, and JSON that has no
        // ServiceStatus key.
        if (status == null || status.mServiceStatus == null) {
            if (callback != null) {
                callback.onParseException();
            }
            notifyServiceStatus(ServiceStatus.UNKNOWN, -1, 0);
        } else if (status.mServiceStatus.equalsIgnoreCase("Available")) {
            // The match is case-insensitive, so "available" counts too. Success always carries
            // error code -1.
            notifyServiceStatus(ServiceStatus.SUCCESS, -1, status.mNextCheck);
        } else if (status.mServiceStatus.equalsIgnoreCase("Unavailable")) {
            ConnectionLog.info(TAG, "Service unavailable, error code ", status.mErrorCode);
            // Example: {"ServiceStatus":"Unavailable","ErrorCode":129,"NextCheck":120} reports
            // FAILURE, 129, 120. Without ErrorCode the same answer reports -1.
            notifyServiceStatus(ServiceStatus.FAILURE, status.mErrorCode != null ? status.mErrorCode : -1, status.mNextCheck);
        } else {
            // An unrecognised status text still passes its NextCheck on.
            notifyServiceStatus(ServiceStatus.UNKNOWN, -1, status.mNextCheck);
        }
    }

    /** The next check: the answer's NextCheck, else the API's retry interval, else 300 s. */
    private void notifyServiceStatus(ServiceStatus status, int errorCode, int nextCheckSec) {
        // Example: a NextCheck of 0 or below with retryInterval 90 gives 90. With no API, or a
        // retryInterval of 0, it gives 300.
        if (nextCheckSec <= 0) {
            nextCheckSec = mServiceStatusApi != null && mServiceStatusApi.retryInterval > 0 ? mServiceStatusApi.retryInterval : 300;
        }
        // Without a callback the result is dropped.
        if (callback != null) {
            callback.onServiceStatus(status, errorCode, nextCheckSec);
        }
    }

    private void handleFlightInfoResponse(HttpResponse2 response) {
        // A failed flight info request is only logged; no event and no callback follow.
        if (!response.isSuccess() || response.getResponseCode() != 200) {
            ConnectionLog.error(TAG, "Flight info request failed");
            return;
        }
        FlightInfoResponse info = null;
        try {
            info = new Gson().fromJson(response.getResponseBody(), FlightInfoResponse.class);
        } catch (JsonSyntaxException e) {
            ConnectionLog.error(TAG, e.getMessage());
        }
        // A parse error or an empty body leaves info null, so nothing is broadcast.
        if (info != null) {
            // The auth method captured in the constructor is passed to the builder with the parsed
            // fields.
            UnitedFlightInfo flightInfo = new UnitedFlightInfo.UnitedFlightInfoBuilder(mAuthMethod)
                    .withFlightGuid(info.mFlightGUID)
                    .withFlightNumber(info.mFlightNumber)
                    .withNoseNumber(info.mNoseNumber)
                    .withOriginIata(info.mOriginIATA)
                    .withArrivalIata(info.mArrivalIATA)
                    .withDepartureTime(info.mDepartureTime)
                    .withSynthetic(info.mSynthetic)
                    .build();
            ConnectionLog.infoFiltered(1, TAG, flightInfo);
            EventBus.getInstance().broadcast(new FlightInfoAvailableEvent(flightInfo));
        }
    }
}
