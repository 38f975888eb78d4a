/*
 * Captures the cellular details of the mobile data network once, in the constructor, from
 * TelephonyManager. Country, SIM operator and roaming are read whenever the service exists; data
 * network type, subscriber and device ids and the registered cell id need permissions. The getters
 * only read this snapshot, and nothing refreshes it.
 */
package app.core.connect.mds;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;

import java.util.List;

import app.connect.ConnectionState;
import app.connectivity.model.NetworkType;

/**
 * The mobile data (MDS) network: a snapshot of the cellular details taken when it is created.
 * Values the device does not give (no SIM, no permission) stay null.
 */
public class MdsNetwork extends ConnectionState {
    private final String mdsNetworkTypeStr;
    /**
     * Starts as NETWORK_TYPE_UNKNOWN, so it keeps that value when the service is missing or the
     * permission check throws.
     */
    private int mdsNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
    private String cellId;
    private String networkCountryIso;
    private String deviceId;
    private String subscriberId;
    private String simOperator;
    private String simOperatorName;
    private boolean roaming;

    public MdsNetwork(Context context, String networkType) {
        super(NetworkType.MOBILE);
        this.mdsNetworkTypeStr = networkType;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return;
        }
        networkCountryIso = tm.getNetworkCountryIso();
        simOperator = tm.getSimOperator();
        simOperatorName = tm.getSimOperatorName();
        roaming = tm.isNetworkRoaming();
        // The four calls share one try, so a SecurityException stops the rest: if getSubscriberId
        // throws, mdsNetworkType is already set but deviceId and cellId stay null.
        try {
            mdsNetworkType = tm.getDataNetworkType();
            subscriberId = tm.getSubscriberId();
            deviceId = tm.getDeviceId();
            cellId = readCellId(tm.getAllCellInfo());
        } catch (SecurityException e) {
            // phone-state and location permissions are optional; the values stay unknown
        }
    }

    /**
     * Returns, as decimal text, the id of the first registered cell that is LTE or GSM; other
     * kinds are skipped, and the result is null for a null list or when no such cell is found.
     */
    private static String readCellId(List<CellInfo> cells) {
        if (cells == null) {
            return null;
        }
        for (CellInfo cell : cells) {
            // Cells that are heard but not registered do not tell where the device is attached.
            if (!cell.isRegistered()) {
                continue;
            }
            if (cell instanceof CellInfoLte) {
                CellIdentityLte id = ((CellInfoLte) cell).getCellIdentity();
                return Integer.toString(id.getCi());
            }
            if (cell instanceof CellInfoGsm) {
                CellIdentityGsm id = ((CellInfoGsm) cell).getCellIdentity();
                return Integer.toString(id.getCid());
            }
        }
        return null;
    }

    public String getMdsNetworkTypeStr() { return mdsNetworkTypeStr; }
    public int getMdsNetworkType() { return mdsNetworkType; }
    public String getCellId() { return cellId; }
    public String getNetworkCountryIso() { return networkCountryIso; }
    public String getDeviceId() { return deviceId; }
    public String getSubscriberId() { return subscriberId; }
    public String getSimOperator() { return simOperator; }
    public String getSimOperatorName() { return simOperatorName; }
    public boolean isRoaming() { return roaming; }

    @Override
    public String toString() {
        // Shows only the type text, operator name and roaming, and leaves out the ids and the
        // cell.
        return "MdsNetwork{" + mdsNetworkTypeStr + ", " + simOperatorName + ", roaming=" + roaming + "}";
    }
}
