/*
 * Builds SQM connection records from accumulated connection data and hands them to SqmWriter.
 * writeConnectionRecord fills the shared record with start, network, location, link and status
 * attributes. It gathers DHCP, AmIOn and authentication traces into the trace buffer, then writes
 * one record per authentication item, or a single record when there is none. The trace buffer is
 * cleared after each write. Stop records are either written through the same shared record
 * (writeStopRecord), or built in a fresh record and returned as formatted text (buildStopRecord).
 * submitStopRecord writes whatever the shared record holds at that moment, together with a reason.
 */
package app.sqm.upload;

import android.content.Context;
import android.util.Base64;

import app.core.accumulator.Accumulator;
import app.core.accumulator.AccumulatorItem;
import app.connect.ConnectionManager;
import app.wifi.connection.WifiNetwork;
import app.connectivity.profile.AppSettings;
import app.connectivity.profile.ConfigManager;
import app.connectivity.profile.CredentialStore;
import app.core.sqm.SqmManager;
import app.core.sqm.SqmWriter;
import app.util.Logger2;
import app.util.StringUtils;
import app.core.util.TimeUtils;
import app.core.util.WifiUtils;

import java.util.Iterator;
import java.util.List;

/**
 * Not thread-safe by construction: record and traceBuffer are shared across every call, so
 * connection and stop writes for one writer must not overlap.
 */
class SqmRecordWriter {
    private static final String TAG = "SMC.SQMConnectionRecordWriter";

    private Context context;
    /**
     * Collects diagnostic traces across several process and add calls; only finishRecord clears
     * it, so traces gathered before a write end up in that write's connectionDiagnostics.
     */
    private SqmTraceBuffer traceBuffer;

    /**
     * Reused for every connection record and for writeStopRecord; addStartAttributes clears it at
     * the start of each writeConnectionRecord, but nothing clears it between a connection write
     * and a stop write.
     */
    private SqmRecord record;

    SqmRecordWriter(Context context) {
        this.traceBuffer = new SqmTraceBuffer();
        this.record = new SqmRecord();
        this.context = context;
    }

    private void addAmIOnFailure(String url, String userAgent, String response, int httpStatus, boolean usingProxy) {
        this.traceBuffer.addAmIOnFailure(url, userAgent, response, httpStatus, usingProxy);
    }

    private void addDhcpInfo(String adapterName, String dns, String dhcp, String gateway) {
        traceBuffer.addDhcpInfo(adapterName, dns, dhcp, gateway);
    }

    private void addAuthTrace(String authMethod, String directoryId, String userAgent) {
        traceBuffer.addAuthTrace(authMethod, directoryId, userAgent);
    }

    private static String base64Encode(String unencoded) {
        // A null input is encoded as the literal text "<null>" instead of failing; getBytes uses
        // the platform default charset, and NO_WRAP keeps the Base64 output on one line.
        return Base64.encodeToString((unencoded == null ? "<null>" : unencoded).getBytes(), Base64.NO_WRAP);
    }

    private void processErrorTraces(Accumulator accumulator) {
        // Same pattern as the other process methods: a null list or null entries are skipped, and
        // each remaining child accumulator adds one trace to the buffer in list order.
        List<Accumulator> accumulatorList = accumulator.getAllAccumulators("ErrorTrace");

        if (accumulatorList != null) {
            for (Accumulator errorTrace : accumulatorList) {
                if (errorTrace != null) {
                    addErrorTrace(errorTrace.getValue("Code"), errorTrace.getValue("Detail"));
                }
            }
        }
    }

    private void processAuthLoginUrlTraces(Accumulator accumulator) {
        List<Accumulator> accumulatorList = accumulator.getAllAccumulators("AuthLoginURLTrace");

        if (accumulatorList != null) {
            for (Accumulator authLoginUrlTrace : accumulatorList) {
                if (authLoginUrlTrace != null) {
                    // Forwards to a method that records nothing, so login URL traces never reach
                    // the diagnostics.
                    addAuthLoginUrlTrace(authLoginUrlTrace.getValue("URL"));
                }
            }
        }
    }

    private void processAuthLoginPollTraces(Accumulator accumulator) {
        List<Accumulator> accumulatorList = accumulator.getAllAccumulators("AuthLoginPollTrace");

        if (accumulatorList != null) {
            for (Accumulator authLoginPollTrace : accumulatorList) {
                if (authLoginPollTrace != null) {
                    addAuthLoginPollTrace(authLoginPollTrace.getValue("URL"), authLoginPollTrace.getValue("Resp"));
                }
            }
        }
    }

    private void processAuthTraces(Accumulator accumulator) {
        List<Accumulator> accumulatorList = accumulator.getAllAccumulators("AuthTrace");

        if (accumulatorList != null) {
            for (Accumulator authTrace : accumulatorList) {
                if (authTrace != null) {
                    // Called on both the connection accumulator and each authentication
                    // accumulator, so auth traces can come from either level.
                    addAuthTrace(authTrace.getValue("AuthMethod"),
                            authTrace.getValue("DirID"),
                            authTrace.getValue("UserAgent"));
                }
            }
        }
    }

    private void processDhcpInfos(Accumulator accumulator) {
        List<Accumulator> accumulatorList = accumulator.getAllAccumulators("DHCPInfo");

        if (accumulatorList != null) {
            for (Accumulator dhcpInfo : accumulatorList) {
                if (dhcpInfo != null) {
                    // Reads only DNS1, so any second DNS server is not carried into the trace.
                    addDhcpInfo(dhcpInfo.getValue("NIC"),
                            dhcpInfo.getValue("DNS1"),
                            dhcpInfo.getValue("DHCP"),
                            dhcpInfo.getValue("Gateway"));
                }
            }
        }
    }

    private void processAmIOnTraces(Accumulator accumulator) {
        List<Accumulator> accumulatorList = accumulator.getAllAccumulators("AmIOnTrace");

        if (accumulatorList != null) {
            for (Accumulator amIOnTrace : accumulatorList) {
                if (amIOnTrace != null) {
                    // Integer.parseInt throws when StatusCode is missing or not numeric, and
                    // writeConnectionRecord does not catch it; Boolean.parseBoolean yields false
                    // for null or anything but "true", ignoring case.
                    addAmIOnTrace(amIOnTrace.getValue("URL"),
                            amIOnTrace.getValue("UserAgent"),
                            amIOnTrace.getValue("ResponseData"),
                            Integer.parseInt(amIOnTrace.getValue("StatusCode")),
                            Boolean.parseBoolean(amIOnTrace.getValue("ProxyUsed")));
                }
            }
        }
    }

    private void processAuthentication(Accumulator connectAccumulator, SqmRecord sqmRecord, AccumulatorItem authAccumulatorItem, String ssid) {
        try {
            // Items that are not Accumulators carry no usable auth data; they are logged and
            // produce no auth attributes, but the caller still writes a record for them.
            if (authAccumulatorItem != null && authAccumulatorItem instanceof Accumulator) {
                Accumulator authAccumulator = (Accumulator) authAccumulatorItem;

                // Runs after writeConnectionRecord set the connection-level status, code, endTime
                // and sessionId, so the values from this attempt replace them.
                addAuthenticationAttributes(sqmRecord, authAccumulator, connectAccumulator, ssid);

                // Logs authentication data
                processAuthLoginUrlTraces(authAccumulator);
                processAuthLoginPollTraces(authAccumulator);
                processAuthTraces(authAccumulator);
                processErrorTraces(authAccumulator);

                // For the first auth item the buffer also holds the DHCP, AmIOn and
                // connection-level auth traces gathered earlier. Because finishRecord clears it
                // after each write, later items carry only their own traces.
                if (traceBuffer.hasContent()) {
                    String diagnostics = traceBuffer.toString();
                    if (diagnostics.length() > 0) {
                        sqmRecord.setAttribute("connectionDiagnostics", diagnostics);
                    }
                }

            } else {
                Logger2.e(TAG, "Invalid AuthAccumulator");
            }
        } catch (Exception e) {
            Logger2.e(TAG, e.getMessage());
        }
    }

    /**
     * Add authentication log to the current record
     * @param connectAccumulator Connect accumulator data
     */
    void writeConnectionRecord(Accumulator connectAccumulator,
                               WifiNetwork connection,
                               SqmManager.DisconnectReason disconnectReason,
                               String latitudeLongitude,
                               String locationSource) {

        // With no accumulator nothing is written and the shared record keeps its previous
        // contents.
        if (connectAccumulator == null) {
            Logger2.e(TAG, "Accumulator is null!");
            return;
        }

        // Adds connection log attributes
        addStartAttributes(record, connectAccumulator);
        addNetworkAttributes(record, connectAccumulator, connection);
        record.setAttribute("connectReason", connectAccumulator.getValue("connectReason"));
        record.setAttribute("locClass", connectAccumulator.getValue("locClass"));

        record.setAttribute("baseSessionId", connectAccumulator.getValue("baseSessionId"));
        record.setAttribute("index", "0");
        addLocationAttributes(record, latitudeLongitude, locationSource);
        addLinkAttributes(record, connectAccumulator);

        // This is done in case the connection fails and hence there is no authentication log
        record.setAttribute("sessionId", connectAccumulator.getValue("baseSessionId"));

        record.setAttribute("connectionStatus", connectAccumulator.getValue("connectionStatus"));

        String connectionStatusCode = connectAccumulator.getValue("connectionStatusCode");
        record.setAttribute("connectionStatusCode", connectionStatusCode);
        record.setAttribute("endTime", connectAccumulator.getValue("ConnectionEndTime"));

        // Traces are collected before the auth loop so they land in the first record written,
        // whether that is an auth record or the single connection record.
        processDhcpInfos(connectAccumulator);

        processAmIOnTraces(connectAccumulator);
        processAuthTraces(connectAccumulator);

        // The ssid used for logging comes from the WifiNetwork, while the ssid attribute comes
        // from NetworkInfo.
        String ssid = connection.getSSID();
        logSqmCode(connectionStatusCode, ssid);

        // Write the log record using the authentication accumulator data
        Accumulator authAccumulator = connectAccumulator.getAccumulator("Authentication");
        if (authAccumulator != null) {
            // One record is written per authentication attempt. Since the same record object is
            // reused, attributes from an earlier attempt that a later one does not set stay in the
            // record.
            Iterator<AccumulatorItem> iterator = authAccumulator.getList().iterator();

            while (iterator.hasNext()) {
                AccumulatorItem authAccumulatorItem = iterator.next();
                processAuthentication(connectAccumulator, record, authAccumulatorItem, ssid);

                // Only the last attempt of a cancelled connection is overridden. For example, with
                // three attempts and CANCEL, the first two keep their own status codes, and the
                // third is written with status "0" and code 23003.
                if (disconnectReason == SqmManager.DisconnectReason.CANCEL && !iterator.hasNext()) {
                    // Update the attribute value in case of user cancelled connection states
                    record.setAttribute("connectionStatus", "0");
                    record.setAttribute("connectionStatusCode", String.valueOf(23003));
                    record.setAttribute("endTime", connectAccumulator.getValue("ConnectionEndTime"));
                }

                // Each authentication attempt needs to be recorded independently
                finishRecord(record);
            }
        } else {
            // Logs connection diagnostics
            if (traceBuffer.hasContent()) {
                // Only reached when there is no Authentication accumulator; the diagnostics then
                // hold the network info, DHCP, AmIOn and auth traces from the connection
                // accumulator.
                String diagnostics = traceBuffer.toString();
                if (diagnostics.length() > 0) {
                    record.setAttribute("connectionDiagnostics", diagnostics);
                }
            }

            // Write the log record using the Connection Accumulator data
            finishRecord(record);
        }
    }

    public void addAmIOnTrace(String url, String userAgent, String response, int httpStatus, boolean usingProxy) {
        // The trace kind depends on the connection state when the record is written, not when the
        // check ran. When Wi-Fi is connected, it is stored as a success trace. When login is
        // required or in progress, it is stored as a failure trace. Otherwise it is dropped.
        ConnectionManager connectionManager = ConnectionManager.getInstance(context);

        if (connectionManager.isWifiConnected()) {
            addAmIOn(url, userAgent, response, httpStatus, usingProxy);
        } else if (connectionManager.isWifiRequiresLogin() || connectionManager.isLoggingIn()) {
            addAmIOnFailure(url, userAgent, response, httpStatus, usingProxy);
        }
    }

    public void addAuthLoginPollTrace(String url, String httpStatus) {
        traceBuffer.addLoginPollTrace(url, httpStatus);
    }

    public void addAuthLoginUrlTrace(String url) {
        // Login URL traces are not recorded
    }

    public void addErrorTrace(String code, String detail) {
        traceBuffer.addErrorTrace(code, detail);
    }

    private void addAmIOn(String url, String userAgent, String response, int httpStatus, boolean usingProxy) {
        traceBuffer.addAmIOn(url, userAgent, response, httpStatus, usingProxy);
    }

    private void addLinkAttributes(SqmRecord record, Accumulator connectAccumulator) {
        record.setAttribute("linkSpeed", connectAccumulator.getValue("linkSpeed"));
        record.setAttribute("frequency", connectAccumulator.getValue("frequency"));
    }

    /** Completes writing a record, and resets some utility objects. */
    private void finishRecord(SqmRecord sqmRecord) {
        // Write before clearing, so the record carries the diagnostics gathered so far and the
        // next attempt starts with an empty buffer.
        writeRecord(sqmRecord);

        // Resets the utilities
        traceBuffer.clear();
    }

    /**
     * Builds the disconnect log entry for the specified connection
     * @param reason Reason the user is disconnecting
     * @param connection Connection to disconnect from
     * @return Disconnection log entry
     */
    String buildStopRecord(int reason, Accumulator connectionAccumulator, WifiNetwork connection, double txBytes, double rxBytes) {
        // A fresh record keeps the shared record untouched, so the stop text can be built without
        // disturbing a pending connection record; the method returns null when the accumulator is
        // null.
        SqmRecord stopRecord = new SqmRecord();

        if (connectionAccumulator == null) {
            Logger2.e(TAG, "Accumulator is null!");
            return null;
        }

        addStopAttributes(reason, connectionAccumulator, connection, stopRecord, txBytes, rxBytes);
        return stopRecord.getFormattedRecord(context);
    }

    private void logSqmCode(String statusCodeString, String ssid) {
        if (!StringUtils.isNullOrEmpty(statusCodeString)) {
            Logger2.i(TAG, "SQM_CODE : ", ssid, " - ", statusCodeString);
        }
    }

    private void addStartAttributes(SqmAttributeMap sqmRecord, Accumulator accumulator) {
        // Clears the record so nothing from a previous connection or stop record leaks into the
        // new start record.
        sqmRecord.clear();

        ConfigManager configManager = ConfigManager.getInstance(context);

        // Records the basic start attributes
        sqmRecord.setAttribute("stage", "start");
        sqmRecord.setAttribute("startTime", accumulator.getValue("ConnectionStartTime"));
        sqmRecord.setAttribute("sdkVersion", accumulator.getValue("sdkVersion"));

        String clientId = accumulator.getValue("clientId");
        // Falls back to the stored client id when the accumulator has none or holds "00000". If
        // the stored id is also "00000", the accumulator's value (null or "00000") is kept.
        if (clientId == null || clientId.equals("00000")) {
            String storedClientId = AppSettings.getInstance(context).getClientID();
            if (!storedClientId.equals("00000")) {
                clientId = storedClientId;
            }
        }
        sqmRecord.setAttribute("clientId", clientId);

        String userId = accumulator.getValue("userId");
        // When the user id is missing or "cid-00000", it is rebuilt as userName@domain, e.g.
        // "user" and "corp" give "user@corp". An empty domain leaves the original null or
        // "cid-00000" in place.
        if (userId == null || userId.equals("cid-00000")) {
            CredentialStore credentialStore = CredentialStore.getInstance(context);
            String userName = credentialStore.getUserName();
            String domain = credentialStore.getDomain();

            if (domain.length() > 0) {
                userId = userName + "@" + domain;
            }
        }

        sqmRecord.setAttribute("userId", userId);
        sqmRecord.setAttribute("timestamp", CredentialStore.getInstance(context).getClientIDTimestamp());
        sqmRecord.setAttribute("companyid", configManager.getCompanyID());
        sqmRecord.setAttribute("profileId", configManager.getProfileID());
    }

    private void addStopAttributes(int reason,
                                   Accumulator accumulator,
                                   WifiNetwork connection,
                                   SqmRecord sqmRecord,
                                   double txBytes,
                                   double rxBytes) {

        // Records the basic stop attributes
        Accumulator networkInfo = accumulator.getAccumulator("NetworkInfo");
        if (networkInfo != null) {
            sqmRecord.setAttribute("ssid", networkInfo.getValue("ssid"));
        }

        sqmRecord.setAttribute("clientId", accumulator.getValue("clientId"));
        sqmRecord.setAttribute("timestamp", CredentialStore.getInstance(context).getClientIDTimestamp());
        sqmRecord.setAttribute("companyid", ConfigManager.getInstance(context).getCompanyID());
        sqmRecord.setAttribute("stage", "stop");
        sqmRecord.setAttribute("sdkVersion", accumulator.getValue("sdkVersion"));

        // Start and end times fall back to the current time, so a stop record always has both
        // timestamps.
        String startTime = accumulator.getValue("DisconnectStartTime");
        if (StringUtils.isNullOrEmpty(startTime)) {
            startTime = TimeUtils.getCurrentTime();
        }
        sqmRecord.setAttribute("startTime", startTime);

        // Sets sessionId and baseSessionId. If it fails internally, the exception is caught there,
        // and the remaining stop attributes below are still set.
        addSessionAttributes(accumulator, sqmRecord);
        sqmRecord.setAttribute("accessPointMacAddress", connection.bssid);
        sqmRecord.setAttribute("disconnectReasonCode", String.format("%d", reason));
        sqmRecord.setAttribute("signalStrength", String.valueOf(WifiUtils.convertWifiDbmToPercentage(connection.getSignalLevel())));
        // Double.intValue truncates toward zero and saturates, e.g. 3.7 becomes 3 and 3e9 becomes
        // 2147483647, while NaN becomes 0.
        sqmRecord.setAttribute("uploadedBytes", String.valueOf(Double.valueOf(txBytes).intValue()));
        sqmRecord.setAttribute("downloadedBytes", String.valueOf(Double.valueOf(rxBytes).intValue()));

        // Create current time, if collected value is null or empty
        String endTime = accumulator.getValue("DisconnectEndTime");
        if (StringUtils.isNullOrEmpty(endTime)) {
            endTime = TimeUtils.getCurrentTime();
        }

        sqmRecord.setAttribute("endTime", endTime);
        // Stop records use index "1"; connection records written by writeConnectionRecord use "0".
        sqmRecord.setAttribute("index", "1");

        String userId = accumulator.getValue("userId");
        // Same user id fallback as addStartAttributes, repeated here because stop records are not
        // built from a start record.
        if (userId == null || userId.equals("cid-00000")) {
            CredentialStore credentialStore = CredentialStore.getInstance(context);
            String userName = credentialStore.getUserName();
            String domain = credentialStore.getDomain();

            if (domain.length() > 0) {
                userId = userName + "@" + domain;
            }
        }

        sqmRecord.setAttribute("userId", userId);
        sqmRecord.setAttribute("profileId", ConfigManager.getInstance(context).getProfileID());
    }

    private void addAuthenticationAttributes(SqmRecord sqmRecord,
                                             Accumulator authAccumulator,
                                             Accumulator accumulator,
                                             String ssid) {

        // Access attributes from this attempt overwrite those that addNetworkAttributes copied
        // from NetworkInfo.
        addAccessAttributes(sqmRecord, authAccumulator);

        sqmRecord.setAttribute("connectionStatus", authAccumulator.getValue("connectionStatus"));
        // A connection-level override wins over the per-attempt code; see resolveStatusCode.
        String statusCode = resolveStatusCode(authAccumulator, accumulator);
        sqmRecord.setAttribute("connectionStatusCode", statusCode);
        sqmRecord.setAttribute("endTime", authAccumulator.getValue("ConnectionEndTime"));

        logSqmCode(statusCode, ssid);

        // Missing optional values are written as empty strings, not null. Only loginUrl is
        // Base64-encoded, and NAIString is stored under the loginString key.
        String loginUrl = authAccumulator.getValue("loginUrl");
        if (!StringUtils.isNullOrEmpty(loginUrl)) {
            sqmRecord.setAttribute("loginUrl", base64Encode(loginUrl));
        } else {
            sqmRecord.setAttribute("loginUrl", "");
        }

        String locationId = authAccumulator.getValue("locationId");
        if (!StringUtils.isNullOrEmpty(locationId)) {
            sqmRecord.setAttribute("locationId", locationId);
        } else {
            sqmRecord.setAttribute("locationId", "");
        }

        String locationDescription = authAccumulator.getValue("locationDescription");
        if (!StringUtils.isNullOrEmpty(locationDescription)) {
            sqmRecord.setAttribute("locationDescription", locationDescription);
        } else {
            sqmRecord.setAttribute("locationDescription", "");
        }

        String naiString = authAccumulator.getValue("NAIString");
        if (!StringUtils.isNullOrEmpty(naiString)) {
            sqmRecord.setAttribute("loginString", naiString);
        } else {
            sqmRecord.setAttribute("loginString", "");
        }

        String sessionId = authAccumulator.getValue("sessionId");
        // No fallback here: a missing sessionId in the attempt replaces the base session id set
        // earlier with whatever getValue returns.
        sqmRecord.setAttribute("sessionId", sessionId);
    }

    private void addAccessAttributes(SqmRecord sqmRecord, Accumulator accumulator) {
        sqmRecord.setAttribute("accessProcedure", accumulator.getValue("accessProcedure"));
        sqmRecord.setAttribute("authMethod", accumulator.getValue("authMethod"));
        sqmRecord.setAttribute("directoryId", accumulator.getValue("directoryId"));
    }

    private String resolveStatusCode(Accumulator authAccumulator, Accumulator accumulator) {
        // Example: an override of "12345" on the connection accumulator beats an attempt code of
        // "0"; an empty or null override lets the attempt code through.
        String statusCode = accumulator.getValue("ConnectionStatusCodeOverride");

        if (StringUtils.isNullOrEmpty(statusCode)) {
            statusCode = authAccumulator.getValue("connectionStatusCode");
        }

        return statusCode;
    }

    /**
     * add sessionId and baseSession Id to the Stop Record
     *
     * @param accumulator Connect accumulator
     * @param sqmRecord   reusable sqmRecord object
     */
    private void addSessionAttributes(Accumulator accumulator, SqmRecord sqmRecord) {
        try {

            String baseSessionId = accumulator.getValue("baseSessionId");

            // This is done in case the connection fails and hence there is no authentication log
            // Uses the session ID of the last authentication entry if it exists
            // Retrieves auth accumulator data saved
            Accumulator authAccumulator = accumulator.getAccumulator("Authentication");
            // The stop record takes its session id from the last authentication attempt, and falls
            // back to the base session id only when there is no Authentication accumulator.
            String sessionId = baseSessionId;

            if (authAccumulator != null) {
                // An empty auth list makes get(-1) throw; the catch below logs it, and neither
                // sessionId nor baseSessionId is set.
                AccumulatorItem authItem = (AccumulatorItem) authAccumulator.getList().get(authAccumulator.getList().size() - 1);

                if (authItem != null && authItem instanceof Accumulator) {
                    sessionId = ((Accumulator) authItem).getValue("sessionId");

                } else {
                    Logger2.e(TAG, "Invalid data inside AuthAccumulator");
                }
            }

            sqmRecord.setAttribute("sessionId", sessionId);
            sqmRecord.setAttribute("baseSessionId", baseSessionId);
        } catch (Exception e) {
            Logger2.e(TAG, e.getMessage());
        }
    }

    private void addLocationAttributes(SqmRecord sqmRecord, String latLong, String source) {
        sqmRecord.setAttribute("latlong", latLong);
        sqmRecord.setAttribute("source", source);
    }

    private void addNetworkAttributes(SqmRecord sqmRecord,
                                      Accumulator accumulator,
                                      WifiNetwork connection) {

        // Records the Network Attributes
        Accumulator networkInfo = accumulator.getAccumulator("NetworkInfo");
        // Without NetworkInfo no network attributes are set, and no network trace goes into the
        // diagnostics.
        if (networkInfo == null) {
            Logger2.e(TAG, "NetworkInfoAccumulator is null!");
            return;
        }
        sqmRecord.setAttribute("clientMacAddress", networkInfo.getValue("clientMacAddress"));
        sqmRecord.setAttribute("accessPointMacAddress", connection.bssid);
        sqmRecord.setAttribute("securityMode", networkInfo.getValue("securityMode"));
        sqmRecord.setAttribute("ssid", networkInfo.getValue("ssid"));
        sqmRecord.setAttribute("signalStrength", String.valueOf(WifiUtils.convertWifiDbmToPercentage(connection.getSignalLevel())));

        String ssid = networkInfo.getValue("ssid");
        // Logs the network details into the trace buffer so they also appear in
        // connectionDiagnostics.
        traceBuffer.logNetworkInfo(ssid, connection.getSignalLevel(), networkInfo.getValue("securityMode"), connection.bssid);

        // Defaults for the access attributes; any authentication attempt overwrites them through
        // addAccessAttributes.
        sqmRecord.setAttribute("accessProcedure", networkInfo.getValue("accessProcedure"));
        sqmRecord.setAttribute("authMethod", networkInfo.getValue("authMethod"));
        sqmRecord.setAttribute("directoryId", networkInfo.getValue("directoryId"));
    }

    private void writeRecord(SqmRecord sqmRecord) {
        SqmWriter sqmWriter = SqmWriter.getInstance(context);
        // Record type and subtype are set on every write, so a cleared record still goes out typed
        // as a Wi-Fi connection record.
        sqmRecord.setRecType("connection");
        sqmRecord.setSubRecType("wifi");
        sqmWriter.writeSQMRecord(sqmRecord);
    }

    /**
     * Writes the current record through the SQM writer
     */
    void submitStopRecord(String reason) {
        SqmWriter sqmWriter = SqmWriter.getInstance(context);
        record.setRecType("connection");
        record.setSubRecType("wifi");
        // Unlike writeRecord, this passes a reason to the writer and does not clear the trace
        // buffer; the record holds whatever the last connection or stop write left in it.
        sqmWriter.writeSQMRecord(record, reason);
    }

    /**
     * Write the disconnection log entry for accumulator
     */
    void writeStopRecord(int reason, Accumulator accumulator, WifiNetwork connection, double txBytes, double rxBytes) {
        if (accumulator == null) {
            Logger2.e(TAG, "Accumulator is null!");
            return;
        }

        // Stop attributes are layered onto the shared record without clearing it, so connection
        // attributes they don't overwrite (e.g. clientMacAddress or loginUrl) are written again.
        addStopAttributes(reason, accumulator, connection, record, txBytes, rxBytes);
        writeRecord(record);
    }
}
