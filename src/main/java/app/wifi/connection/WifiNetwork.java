package app.wifi.connection;

import android.content.Context;
import android.location.Location;

import app.connect.ConnectionState;
import app.connectivity.model.NetworkType;
import app.connectivity.profile.IpassNwListCache;
import app.connectivity.profile.NetworkRecordList;
import app.connectivity.profile.WifiNetworkRecord;
import app.core.model.AccessType;
import app.core.oaa.record.SessionRecordUtils;
import app.dns.NetworkRecord;
import app.dns.NetworkResult;

import com.sollevel.auth.AuthCredentials;
import com.sollevel.auth.AuthRecordBuilder;
import com.sollevel.auth.AuthRecordList;
import com.sollevel.conn.util.AccessTypeUtil;

import core.auth.Credential;

import java.util.ArrayList;
import java.util.List;

/**
 * The connection layer's view of one Wi-Fi network: what the scan saw (SSID, BSSID, security,
 * capabilities, signal) plus what the SDK learned about it while choosing and connecting.
 * Security is kept in Android's form ("Open", "WEP", "WPA-PSK", "WPA-EAP"); the directory keeps
 * its numeric security mode, converted by ipass2AndroidWifiEncryption/android2ipassWifiEncryption.
 */
public class WifiNetwork extends ConnectionState
{
    public static final String SECURITY_OPEN = "Open";
    public static final String SECURITY_WEP = "WEP";
    public static final String SECURITY_PSK = "WPA-PSK";
    public static final String SECURITY_EAP = "WPA-EAP";

    // Directory security modes (bit values; 2048 falls in WifiNetworkRecord.is8021X's mask).
    private static final String MODE_OPEN = "1";
    private static final String MODE_WEP = "2";
    private static final String MODE_PSK = "16";
    private static final String MODE_EAP = "2048";

    public String ssid = "";
    public String bssid = "";
    public String security = "";
    public String capabilities = "";
    public int signalLevel = -1;
    /** The directory (or Themis) record chosen for this network; null when none is known. */
    public WifiNetworkRecord networkRecord;

    private int rank = 0;
    private int themisRankingStatus = -1;
    private int noConnectReason = 0;
    private boolean managedQoE = false;
    private boolean blackListedInPreAuth = false;
    private boolean userProbeEnabled = false;
    private boolean roamingAlertShown = false;
    private String redirectionUrl = null;
    private final ArrayList<AccessPoint2> hopOnAccessPoints = new ArrayList<>();
    private AuthRecordList authRecords;
    private int authRecordIndex = 0;
    private boolean directoryLoaded = false;
    private NetworkRecordList directoryRecords = null;
    private String policyAuthMethod = null;
    private boolean policyAuthApplied = false;
    private boolean sendFalsePositiveRecord = false;
    private Credential smcCredential = null;
    // Themis probe results for the network; they stay at "unknown" until a Themis answer is applied
    private boolean themisDefined = false;
    private boolean themisFalsePositive = false;
    private boolean themisTruePositive = false;
    private int themisConfidence = -1;
    private int bestPredictedSuccess = -1;
    private Location themisLocation = null;
    private boolean themisUsable = false;
    private boolean movingNetwork = false;
    private String captchaUrl = "";
    private String tcMessage = "";

    /** One access point (BSSID and signal) of the network, as seen by a scan. */
    public static class AccessPoint2
    {
        public final String bssid;
        public final int signalLevel;

        public AccessPoint2(String bssid, int signalLevel)
        {
            this.bssid = bssid;
            this.signalLevel = signalLevel;
        }

        @Override
        public String toString()
        {
            return bssid + "(" + signalLevel + ")";
        }
    }

    public WifiNetwork()
    {
        super(NetworkType.WIFI);
    }

    /** Android reports SSIDs in double quotes; removes one pair of them. */
    public static String stripSsidQuotes(String ssid)
    {
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\""))
            return ssid.substring(1, ssid.length() - 1);
        return ssid;
    }

    /** Directory security mode to Android security name. Unknown modes count as open. */
    public static String ipass2AndroidWifiEncryption(String mode)
    {
        if (mode == null)
            return SECURITY_OPEN;
        switch (mode.trim())
        {
            case MODE_WEP: return SECURITY_WEP;
            case MODE_PSK: return SECURITY_PSK;
            case MODE_EAP: return SECURITY_EAP;
            default: return SECURITY_OPEN;
        }
    }

    /** Android security name (or scan capabilities string) to the directory security mode. */
    public static String android2ipassWifiEncryption(String security)
    {
        if (security == null)
            return MODE_OPEN;
        if (security.contains("EAP"))
            return MODE_EAP;
        if (security.contains("PSK") || security.contains("SAE"))
            return MODE_PSK;
        if (security.contains(SECURITY_WEP))
            return MODE_WEP;
        return MODE_OPEN;
    }

    public String getSSID() { return ssid; }

    public String getBSSID() { return bssid; }

    public String getSecurity() { return security; }

    public String getCapabilities() { return capabilities; }

    public int getSignalLevel() { return signalLevel; }

    public void setSsid(String ssid) { this.ssid = stripSsidQuotes(ssid); }

    public void setBssid(String bssid) { this.bssid = bssid; }

    public void setCapabilities(String capabilities) { this.capabilities = capabilities; }

    public void setSignal(int signalLevel) { this.signalLevel = signalLevel; }

    public boolean ssidDefined()
    {
        return ssid != null && ssid.length() > 0;
    }

    public boolean hasSecurity()
    {
        return security != null && security.length() > 0 && !SECURITY_OPEN.equals(security);
    }

    /** A pre-shared key (WEP or WPA-PSK) is needed to associate. */
    public boolean requiresPsk()
    {
        return SECURITY_WEP.equals(security) || SECURITY_PSK.equals(security);
    }

    public boolean isSecured()
    {
        return hasSecurity();
    }

    public boolean isSsidSame(String other)
    {
        return other != null && ssid != null && ssid.equals(stripSsidQuotes(other));
    }

    public boolean isSsidSame(WifiNetwork other)
    {
        return other != null && isSsidSame(other.ssid);
    }

    public int getRank() { return rank; }

    public void setRank(int rank) { this.rank = rank; }

    public int getThemisRankingStatus() { return themisRankingStatus; }

    public void setThemisRankingStatus(int status) { this.themisRankingStatus = status; }

    public boolean getManagedQoEFlag() { return managedQoE; }

    public void setManagedQoEFlag(boolean managedQoE) { this.managedQoE = managedQoE; }

    public int getNoConnectReason() { return noConnectReason; }

    public void setNoConnectReason(int reason) { this.noConnectReason = reason; }

    public boolean isBlackListedInPreAuth() { return blackListedInPreAuth; }

    public void setBlackListedInPreAuth(boolean blackListed) { this.blackListedInPreAuth = blackListed; }

    public boolean isUserProbeEnabled() { return userProbeEnabled; }

    public void setUserProbeEnabled(boolean enabled) { this.userProbeEnabled = enabled; }

    public boolean isRoamingAlertShown() { return roamingAlertShown; }

    public void setRoamingAlertShown(boolean shown) { this.roamingAlertShown = shown; }

    /** The pre-shared key the directory gives for this network; empty when it gives none. */
    public String getWifiKey()
    {
        String key = networkRecord != null ? networkRecord.getSecurityKey() : null;
        return key != null ? key : "";
    }

    public String getDirID()
    {
        return networkRecord != null ? networkRecord.getDirectoryId() : null;
    }

    /** The auth method from the network policy when one was applied, else the directory's. */
    public String getAuthMethod()
    {
        if (policyAuthMethod != null)
            return policyAuthMethod;
        return networkRecord != null ? networkRecord.getAuthMethod() : null;
    }

    public void applyPolicyAuthMethod(String authMethod) { policyAuthMethod = authMethod; }

    /** Re-derives the logins' access type from the auth method now in force. */
    public void initNetworkFields()
    {
        String method = getAuthMethod();
        if (authRecords != null && method != null)
        {
            AccessType type = AccessTypeUtil.getAccessType(method);
            for (AuthCredentials login : authRecords.getAllRecords())
                login.setAuthMethod(type);
        }
        authRecordIndex = 0;
    }

    public void setPolicyAuthApplied(boolean applied) { policyAuthApplied = applied; }

    public void setSendFalsePositiveRecord(boolean send) { sendFalsePositiveRecord = send; }

    /** A login given by the smart-connect controller, used before the directory's. */
    public Credential getSMCCredential() { return smcCredential; }

    public void setSMCCredential(Credential credential) { smcCredential = credential; }

    /** Disables the Themis probe logins (or enables every login again). */
    public void disableThemisProbeAuthRecords(boolean disable)
    {
        if (authRecords == null)
            return;
        if (disable)
            authRecords.skipThemisProbeRecords(ssid, false);
        else
            authRecords.enableAllRecords();
    }

    /** The network is listed in the downloaded directory. */
    public boolean isDirectoryNetwork()
    {
        return networkRecord != null && networkRecord.getSource() == WifiNetworkRecord.RecordSource.DIRECTORY;
    }

    /** The directory or Themis knows the network (its record is not a synthesized unknown one). */
    public boolean isIpassIdentifiedNetwork()
    {
        return networkRecord != null && networkRecord.getSource() != WifiNetworkRecord.RecordSource.UNKNOWN;
    }

    /** The record says the SSID is not broadcast. */
    public boolean isHidden()
    {
        return networkRecord != null && !networkRecord.getBroadcast();
    }

    public String getRedirectionUrl() { return redirectionUrl; }

    public void setRedirectionUrl(String url) { this.redirectionUrl = url; }

    public ArrayList<AccessPoint2> getHopOnAccessPointList() { return hopOnAccessPoints; }

    public void clearHopOnAccessPoints() { hopOnAccessPoints.clear(); }

    public void addHopOnAccessPoint(AccessPoint2 ap) { hopOnAccessPoints.add(ap); }

    /**
     * Looks the network up in the directory cache: the first record becomes networkRecord, and
     * every directory/Themis record gives its logins to try (AuthRecordBuilder). While the SDK is suspended no login is
     * offered. The records stay as loaded while the cache holds the same list (a new profile clears
     * the cache).
     */
    public void loadDirectoryRecord(Context context, boolean suspended)
    {
        NetworkRecordList records = IpassNwListCache.getInstance(context).getNetworkRecord(ssid, security);
        if (directoryLoaded && records == directoryRecords)
            return;
        directoryRecords = records;
        NetworkRecordList offered = new NetworkRecordList();
        offered.setExclusive(records.isExclusive());
        if (!records.isEmpty())
        {
            networkRecord = records.get(0);
            for (WifiNetworkRecord record : records)
            {
                if (!suspended && record.getSource() != WifiNetworkRecord.RecordSource.UNKNOWN)
                    offered.add(record);
            }
        }
        authRecords = AuthRecordBuilder.getInstance().buildAuthRecords(context, offered);
        authRecordIndex = 0;
        directoryLoaded = true;
    }

    public boolean isDirectoryInformationLoaded() { return directoryLoaded; }

    public AuthRecordList getAuthRecords() { return authRecords; }

    /** The login being tried; null when there is none (left). */
    public AuthCredentials getCurrentAuthRecord()
    {
        return authRecords != null ? authRecords.get(authRecordIndex) : null;
    }

    public void resetAuthRecordIteration() { authRecordIndex = 0; }

    /** Moves on to the next login to try; false, staying on the current one, when none is left. */
    public boolean nextAuthRecord()
    {
        if (authRecords == null || authRecords.get(authRecordIndex + 1) == null)
            return false;
        authRecordIndex++;
        return true;
    }

    public AccessType getAccessType()
    {
        AuthCredentials login = getCurrentAuthRecord();
        return login != null ? login.getAuthMethod() : AccessType.Unknown;
    }

    /** The SDK has a login for this network. */
    public boolean supportsAuthentication() { return getCurrentAuthRecord() != null; }

    /** The directory gives an 802.1X entry with an EAP method the SDK can configure. */
    public boolean supportsEap()
    {
        return networkRecord != null && networkRecord.is8021X() && networkRecord.isSupportedEapProtocol();
    }

    /** The directory marks the SSID exclusive (only the directory's logins may be used). */
    public boolean isExclusive() { return authRecords != null && authRecords.isExclusive(); }

    public String getLogString()
    {
        return String.format("ssid=%s bssid=%s security=%s signal=%d", ssid, bssid, security, signalLevel);
    }

    @Override
    public String toString()
    {
        return getLogString();
    }

    public boolean isThemisStatusKnown() { return themisRankingStatus != -1; }

    public boolean isThemisDefinedNetwork() { return themisDefined; }

    public boolean isThemisFalsePositiveNetwork() { return themisFalsePositive; }

    public boolean isThemisTruePositiveNetwork() { return themisTruePositive; }

    public boolean isFalsePostiveNetwork() { return themisFalsePositive; }

    public int getThemisDerivedConfidence() { return themisConfidence; }

    public int getBestThemisPredictedSuccess() { return bestPredictedSuccess; }

    public Location getThemisLocation() { return themisLocation; }

    public boolean isMovingNetwork() { return movingNetwork; }

    public String getCaptchaURL() { return captchaUrl; }

    public void setCaptchaURL(String url) { captchaUrl = url; }

    public String getTCMsg() { return tcMessage; }

    // Read by the facade's snapshot and auto-connect.
    /** Quality Themis measured for the network; null until a Themis answer carries it. */
    private app.dns.QoeMetrics themisQoE = null;

    public app.dns.QoeMetrics getThemisQoE() { return themisQoE; }

    /** A network of the SDK's directory is a preferred one. */
    public boolean isPreferred() { return isDirectoryNetwork(); }

    /** Auto-connect may pick networks the directory or Themis knows, unless blocked before login. */
    public boolean isAutoConnectable() { return isIpassIdentifiedNetwork() && !blackListedInPreAuth; }

    public boolean isMarkedForFHIS2UserProbe() { return userProbeEnabled && getAccessType() == AccessType.FHIS2; }

    /** Themis answered for the network, with the verdict "use". */
    public boolean canUseThemisResponse() { return isThemisStatusKnown() && themisUsable; }

    /** Themis answered but defined no network for the SSID. */
    public boolean hasEmptyThemisNetworksResponse() { return isThemisStatusKnown() && !themisDefined; }

    /** Themis confirmed that logins on the network work. */
    public boolean hasAutoConnectableThemisResponse() { return themisTruePositive; }

    /**
     * Takes Themis's answer for the network (its status becomes known, 1): its verdict, QoE and
     * moving flag, and per access record a login after the directory's (none while suspended or
     * when the SSID is exclusive); the first record stands for a network the directory does not know.
     */
    public void setThemisResponse(Context context, NetworkResult result, boolean suspended)
    {
        themisUsable = result.canUse();
        themisDefined = !result.getThemisNetworksResponse().isEmpty();
        themisQoE = result.qoe;
        movingNetwork = result.isMobile();
        List<AuthCredentials> logins = authRecords != null ? authRecords.getAllRecords() : new ArrayList<AuthCredentials>();
        for (NetworkRecord access : result.getThemisNetworksResponse())
        {
            bestPredictedSuccess = Math.max(bestPredictedSuccess, access.getPredictedSuccess());
            WifiNetworkRecord record = new WifiNetworkRecord(ssid, "", "", access.type, "", android2ipassWifiEncryption(security), "",
                    WifiNetworkRecord.RecordSource.THEMIS, 1000, "", "", "");
            if (!isIpassIdentifiedNetwork())
                networkRecord = record;
            AuthCredentials login = new AuthCredentials(record);
            login.setThemisProbe(access.probe == 1);
            if (!suspended && !isExclusive())
                logins.add(login);
        }
        authRecords = new AuthRecordList(context, logins, true, isExclusive());
        themisRankingStatus = 1;
    }

    /** A login that needs the user's credentials: any login but open access. */
    public boolean requiresUsernamePassword()
    {
        AuthCredentials login = getCurrentAuthRecord();
        return login != null && !SessionRecordUtils.isOpenAccess(login);
    }

    /** The SDK may remove the OS configuration of networks it knows from the directory or Themis. */
    public boolean removeConfig()
    {
        return networkRecord != null && networkRecord.getSource() != WifiNetworkRecord.RecordSource.UNKNOWN;
    }

    /** Uses the user's own record of the network (not the directory's), with no login to try. */
    public void loadPersonalDirectoryRecord(Context context)
    {
        NetworkRecordList records = IpassNwListCache.getInstance(context).getUnknownNetworkRecord(ssid, security);
        networkRecord = records.isEmpty() ? null : records.get(0);
        authRecords = new AuthRecordList(context, new ArrayList<AuthCredentials>(), true, false);
        authRecordIndex = 0;
        directoryLoaded = true;
    }
}
