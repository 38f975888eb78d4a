/*
 * Holds one Wi-Fi network's scan and profile attributes as plain fields, filled from an
 * app.wifi.connection.WifiNetwork by the package constructor or copied field by field by copy.
 * Identity rests on ssid and bssid: equals, hashCode, toCompactString and the start of toString
 * all use them. String fields default to empty strings, so an object made with the no-argument
 * constructor can be compared and hashed at once.
 */
package app.autoconnect;

import android.net.wifi.WifiManager;

import com.sollevel.conn.util.AccessTypeUtil;

import core.auth.Credential;
import app.dns.QoeMetrics;
import app.util.StringUtils;

public class WifiNetwork extends Network2
{   
    /**
     * Only copy assigns it, from its source; neither constructor sets it.
     */
    private Credential credential = null;
    private String accessProcedure = "";
    private String bssid = "";
    private String capabilities = "";
    private String captchaUrl = "";
	private String dirId = "";
    private String ssidHint = "";
    private String security = "";
    private String ssid = "";
	private String tncMessage = "";
	private String wifiKey = "";

    private boolean autoConnectEligible = false;
	private boolean autoConnectable = false;
    private boolean blackListed = false;
    private boolean directoryNetwork = false;
    private boolean exclusive = false;
    private boolean hidden = false;
    private boolean ipassNetwork = false;
    private boolean managedQoe = false;
    private boolean movingNetwork = false;
    private boolean preferred = false;
    private boolean themisStatusKnown = false;
    private boolean themisDefined = false;
    private boolean themisFalsePositive = false;
    private boolean themisTruePositive = false;
    private boolean userProbeEnabled = false;
    private QoeMetrics qoe;
	private boolean supportsAuth = false;
    private boolean requiresUsernamePassword = false;
    private boolean markedForFhis2Probe = false;

    /**
     * connectionStatus starts at 0 and the other scores at -1; the conversion constructor
     * overwrites all five.
     */
    private int connectionStatus = 0;
    private int bestPredictedSuccess = -1;
    private int signalLevel = -1;
	private int themisConfidence = -1;
    private int rankingStatus = -1;
    private String redirectionUrl = null;
	
    /**
     * Passes the type name "wifi" to Network2; copy uses it before setting every field.
     */
    public WifiNetwork()
	{
		super("wifi");
	}
	
	/**
	 * Not implemented; the delay is ignored.
	 * @param schedulerDelay
	 */
	void setDelay(long schedulerDelay)
	{
	}
	
	/**
	 * Copies a connection-layer network, mapping its access type and connection status into this
	 * package's forms; credential stays null and ssidHint is reset to empty instead of being read
	 * from the source.
	 */
	WifiNetwork(app.wifi.connection.WifiNetwork other)
	{
		super("wifi");
		
		accessProcedure = AccessTypeUtil.getAccessProcedure(other.getAccessType());
        bssid = other.getBSSID();
		capabilities = other.getCapabilities();
        captchaUrl = other.getCaptchaURL();
        connectionStatus = ConnectionMapper.toStatusCode(other.getConnectionStatus()); 
		dirId = other.getDirID();
        ssidHint = "";
		security = other.getSecurity();      
		ssid = other.getSSID();
		wifiKey = other.getWifiKey();
        
		directoryNetwork = other.isDirectoryNetwork();
		ipassNetwork = other.isIpassIdentifiedNetwork();
		blackListed = other.isBlackListedInPreAuth();
		exclusive = other.isExclusive();
		
        themisStatusKnown = other.isThemisStatusKnown();
        themisDefined = other.isThemisDefinedNetwork();
        themisFalsePositive = other.isThemisFalsePositiveNetwork();
        themisTruePositive = other.isThemisTruePositiveNetwork();

        // Derived here, not read from the source; see isAutoConnectEligible.
        autoConnectEligible = isAutoConnectEligible(other);
        supportsAuth = other.supportsAuthentication();
        requiresUsernamePassword = other.requiresUsernamePassword();
		themisConfidence = other.getThemisDerivedConfidence();
		signalLevel = other.getSignalLevel();
        rankingStatus = other.getThemisRankingStatus();
		tncMessage = other.getTCMsg();
        bestPredictedSuccess = other.getBestThemisPredictedSuccess();
        movingNetwork = other.isMovingNetwork();
        qoe = other.getThemisQoE();
        managedQoe = other.getManagedQoEFlag();
        hidden = other.isHidden();
        preferred = other.isPreferred();
        userProbeEnabled = other.isUserProbeEnabled();
        autoConnectable = other.isAutoConnectable();
        markedForFhis2Probe = other.isMarkedForFHIS2UserProbe();
        redirectionUrl = other.getRedirectionUrl();
	}

    /**
     * Equality rests on ssid and bssid. Any two WifiNetworks whose ssid and bssid both match
     * are equal, and a copy always equals its source.
     */
    @Override
    public boolean equals(Object obj)
    {
    	// Signal level, security and the other attributes take no part, so two scans of one access
    	// point at different strengths are equal.
    	boolean b= obj != null && obj instanceof WifiNetwork &&
    		ssid.equals(((WifiNetwork) obj).ssid) && bssid.equals(((WifiNetwork) obj).bssid);
    	return b;
    }
    
    public String getCaptchaUrl()
    {
    	return captchaUrl;
    }
    
    public Credential getCredential()
    {
    	return credential;
    }   
    
    public boolean getManagedQoEFlag ()
    {
    	return managedQoe;
    }
    
    public boolean getPreferredFlag()
    {
    	return preferred;
    }

    public String getSecurity()
    {
        return security;
    }
    
    public int getSignalLevel()
    {
        return signalLevel;
    }
    
    public String getSsid()
    {
        return ssid;
    }
    
    public String getTncMessage()
    {
        return tncMessage;
    }    
    
    /**
     * Maps the signal level to one of four UI levels.
     *
     * @return an int value between 0 (lowest) and 3 (highest)
     */
	public int getUiSignalLevel()
    {
    	// WifiManager.calculateSignalLevel scales the stored signal level into 4 buckets numbered
    	// 0 to 3.
    	return WifiManager.calculateSignalLevel(signalLevel, 4);
    }

	public boolean isAutoConnectable()
	{
		return autoConnectable;
	}

	public boolean isIpassNetwork()
	{
		return ipassNetwork;
	}
	
	/**
	 * bssid and ssid must stay non-null, because hashCode and equals dereference both.
	 */
	public void setBssid(String bssid)
	{
	    this.bssid = bssid;	    
	}
	
	public void setSsid(String ssid)
	{
	    this.ssid = ssid;        
	}
	
	@Override
	public int hashCode()
	{
		// Consistent with equals, since equal ssid and bssid give equal products; swapping the two
		// strings gives the same hash, and an overflowing product wraps, which only adds
		// collisions.
		return ssid.hashCode() * bssid.hashCode();
	}

	/**
	 * Same text that toString starts with, when only the identity is needed.
	 */
	public String toCompactString()
	{
		return ssid + '(' + bssid + "):";
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append(ssid).append('(').append(bssid).append("):");
		builder.append(" sec=").append(security).append(" lvl=").append(signalLevel);
		builder.append(" cap=").append(capabilities);
		builder.append(" acc=").append(accessProcedure);
		// Only networks flagged as iPass show the confidence score.
		if(ipassNetwork)
		{
			builder.append(" ocn=").append(themisConfidence);
		}
		return builder.toString();
	}

	@Override
	public WifiNetwork clone()
	{
		// Delegates to copy().
		return copy();
	}

	/**
	 * Synchronized on this object, while the setters are not. Every declared field is copied, and
	 * credential and qoe are assigned by reference, so the copy shares those objects with its
	 * source.
	 */
	public synchronized WifiNetwork copy()
	{
		WifiNetwork copy = new WifiNetwork();
		copy.ssid = ssid;
		copy.bssid = bssid;
		copy.capabilities = capabilities;
		copy.security = security;
		copy.wifiKey = wifiKey;
		copy.accessProcedure = accessProcedure;
        copy.signalLevel = signalLevel;
        copy.themisConfidence = themisConfidence;

        copy.directoryNetwork = directoryNetwork;
        copy.ipassNetwork = ipassNetwork;
        copy.autoConnectEligible = autoConnectEligible;
        copy.supportsAuth = supportsAuth;
        copy.captchaUrl = captchaUrl;
        copy.dirId = dirId;
        copy.requiresUsernamePassword = requiresUsernamePassword;
        copy.rankingStatus = rankingStatus;

		copy.themisTruePositive = themisTruePositive;
		copy.blackListed = blackListed;
		copy.themisFalsePositive = themisFalsePositive;
		copy.themisDefined = themisDefined;
		copy.exclusive = exclusive;

		copy.connectionStatus = connectionStatus;
		copy.ssidHint = ssidHint;
		copy.tncMessage = tncMessage;
		copy.bestPredictedSuccess = bestPredictedSuccess;
		copy.credential = credential;
        copy.movingNetwork = movingNetwork;
        copy.qoe = qoe;
        copy.managedQoe = managedQoe;
        copy.hidden = hidden;
        copy.preferred = preferred;
        copy.userProbeEnabled = userProbeEnabled;
        copy.themisStatusKnown = themisStatusKnown;
        copy.autoConnectable = autoConnectable;
        copy.markedForFhis2Probe = markedForFhis2Probe;
        copy.redirectionUrl = redirectionUrl;
		return copy;
	}


	/**
	 * Eligible when the source SSID is non-empty and the network is a directory network, a
	 * true-positive network or open. Example: an open network with a non-empty SSID is eligible; a
	 * secured one that is neither directory nor true-positive is not.
	 */
	private boolean isAutoConnectEligible(app.wifi.connection.WifiNetwork other)
    {
        return !StringUtils.isNullOrEmpty(other.ssid)
                && (other.isDirectoryNetwork() || other.isThemisTruePositiveNetwork() || !other.hasSecurity());
    }
}
