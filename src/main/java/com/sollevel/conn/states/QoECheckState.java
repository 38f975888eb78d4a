/*
 * Measures the quality of a newly connected network and decides whether to keep it. On entry it
 * runs a latency test, a full speed test, a mini speed test or no test, according to the machine's
 * speed-test mode. The listeners hand a completed or failed result to the machine, which grades it
 * into a QoeStatus. processQoE then either disconnects with a suspend action or evaluates the
 * connection and posts a WifiConnectedEvent carrying the matching QoE action code.
 */
package com.sollevel.conn.states;

import app.network.Profile.SpeedTestMode;
import speedtest.LatencyTestEvent;
import speedtest.SpeedTestRunner;
import speedtest.SpeedTestStats;
import app.connect.ConnectionManager;
import app.connect.ConnectionManager.SwitchAction;
import app.wifi.connection.WifiNetwork;
import app.core.connect.payload.QoePayload;
import app.connect.status.QoeInfo;
import app.core.model.AccessType;
import app.core.model.ConnectionMode;
import app.core.model.ConnectionStatus;
import app.core.model.LoginResult;

import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * This state checks the QoE of a connection
 */

public class QoECheckState extends BaseConnectionState
{
    /**
     * A new runner is created on every entry. onExit cancels it, so onExit depends on onEnter
     * having run first.
     */
    private SpeedTestRunner speedTest;
    public QoECheckState(ConnectionManager machine)
    {
        super("QoECheckState", machine);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();

        QoePayload payload = (QoePayload)super.getPayload();
        WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();
        int errCode = payload.getConnectionStatus();
        speedTest = new SpeedTestRunner(context, false);
        SpeedTestMode mode = connectionMachine.getSpeedTestMode();
        // Any other mode is processed at once with NONE, which maps to no action code, so the
        // connection is reported as connected without a test.
        switch(mode){
            case LATENCY_ONLY:
                speedTest.startLatencyTest(new LatencyTestListener(payload));
                break;
            case FULL_TEST:
                ConnectionLog.info(logTag, "Starting Full Speed test for QoE");
                speedTest.startTest(new UploadTestListener(payload), SpeedTestMode.FULL_TEST);
                break;
            case MINI_TEST:
                ConnectionLog.info(logTag, "Starting Mini Speed test for QoE");
                speedTest.startTest(new UploadTestListener(payload), SpeedTestMode.MINI_TEST);
                break;
            default:
                ConnectionLog.info("QoE check is not required, processing for connection");
                processQoE(payload, ConnectionManager.QoeStatus.NONE);
                break;
        }
        // This broadcast comes after the switch. With no test, the WifiConnectedEvent is therefore
        // posted before CHECKING_QOE is broadcast.
        broadcastConnectionEvent(ConnectionStatus.CHECKING_QOE, wifiNetwork, errCode);
    }

    @Override
    public void onExit() {
        super.onExit();
        speedTest.cancel();
    }

    protected void processQoE(QoePayload payload, ConnectionManager.QoeStatus qoeStatus) {
        WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();
        int errCode = payload.getConnectionStatus();
        ConnectionMode connMode = payload.getConnectionMode();
        AccessType accType = payload.getAuthMethod();
        Integer qoeActionCode = qoeActionCode(qoeStatus);
        boolean qoeBelowCellular = qoeStatus.equals(ConnectionManager.QoeStatus.LESS_THAN_CELLULAR);
        boolean qoeBelowThreshold = qoeStatus.equals(ConnectionManager.QoeStatus.LESS_THAN_THRESHOLD);
        // Either low grade leads to a disconnect, except for USER_CONN, which is never
        // disconnected here and is reported as connected.
        boolean disconnectWithPolicyUpdate = qoeBelowCellular | qoeBelowThreshold;
        if (connMode != ConnectionMode.USER_CONN && disconnectWithPolicyUpdate) {
            ConnectionLog.info(logTag, "Disconnecting the network because of low QoE : ", wifiNetwork.ssid);
            // Example: AUTO_CONN graded LESS_THAN_CELLULAR disconnects with action code 22, and no
            // event is posted from this state.
            connectionMachine.disconnect(SwitchAction.SUSPEND, false, qoeActionCode);
        }
        else {
            QoeInfo qoeInfo = new QoeInfo();
            // NONE, and any grade without a code, leaves the QoeInfo without an action code.
            if (qoeActionCode != null) {
                qoeInfo.setQoeActionCode(qoeActionCode);
            }
            connectionMachine.evaluate(true);
            StateMachineEvent event = new WifiConnectedEvent(errCode, connMode, accType, wifiNetwork, LoginResult.LOGIN_SUCCESS, qoeInfo);
            event.setAccumulator(accumulator);
            super.postEvent(event);
        }

    }

    private class UploadTestListener implements SpeedTestRunner.SpeedTestListener{

        QoePayload payload;
        UploadTestListener(QoePayload payload) {
            this.payload = payload;
        }

        /**
         * Both completed and failed tests are graded through checkQoEofConnection, so a failed
         * test still reaches processQoE.
         */
        private void processUploadResult(SpeedTestStats stats, boolean uploadResult){
            WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();
            ConnectionManager.QoeStatus qoeStatus = connectionMachine.checkQoEofConnection(stats);
            ConnectionLog.info(logTag, "checkQoEofConnection status ", qoeStatus.toString());
            processQoE(payload, qoeStatus);
        }


        @Override
        public void onNotify(SpeedTestStats stats) {
            // Only the completed state and the failed state end the test. Any other state string
            // is ignored.
            String state = stats.getState();
            boolean uploadTestCompleted = state.equals("com.iPass.OpenMobile.UPLOAD_TEST_COMPLETED");
            if(uploadTestCompleted){
                ConnectionLog.info(logTag, "Speed test completed");
                processUploadResult(stats, true);
            }
            else if (state.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED")) {
                    ConnectionLog.info(logTag, "Speed test failed");
                processUploadResult(stats, false);
            }
        }
    }

    /**
     * Maps grades to codes: ABOVE_CELLULAR gives 2, LESS_THAN_CELLULAR 22, ABOVE_THRESHOLD 1 and
     * LESS_THAN_THRESHOLD 21. Any other grade, such as NONE, gives null.
     */
    private Integer qoeActionCode(ConnectionManager.QoeStatus qoeStatus) {
        Integer action = null;
        switch(qoeStatus) {
            case ABOVE_CELLULAR:
                action = new Integer(2);
                break;
            case LESS_THAN_CELLULAR:
                action = new Integer(22);
                break;
            case ABOVE_THRESHOLD:
                action = new Integer(1);
                break;
            case LESS_THAN_THRESHOLD:
                action = new Integer(21);
                break;
        }
        return action;
    }

    private class LatencyTestListener implements SpeedTestRunner.LatencyResultListener{

        QoePayload payload;
        LatencyTestListener(QoePayload payload) {
            this.payload = payload;
        }

        /**
         * As with the speed test, both completed and failed latency tests are graded and passed to
         * processQoE.
         */
        private void processLatencyResult(LatencyTestEvent latencyTestEvent, boolean latencyResult){
            WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();
            ConnectionManager.QoeStatus qoeStatus = connectionMachine.checkQoEofConnection(latencyTestEvent);
            ConnectionLog.info(logTag, "checkQoEofConnection status ", qoeStatus.toString());
            processQoE(payload, qoeStatus);
        }

        @Override
        public void onNotify(LatencyTestEvent latencyTestEvent) {
            // Only the latency-completed state and the failed state end the test. Any other state
            // string is ignored.
            String state = latencyTestEvent.getState();
            boolean latencyTestCompleted = state.equals("com.iPass.OpenMobile.LATENCY_TEST_COMPLETED");
            if(latencyTestCompleted){
                ConnectionLog.info(logTag, "Speed test completed");
                processLatencyResult(latencyTestEvent, true);
            }
            else if (state.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED")) {
                ConnectionLog.info(logTag, "Speed test failed");
                processLatencyResult(latencyTestEvent, false);
            }
        }
    }
}
