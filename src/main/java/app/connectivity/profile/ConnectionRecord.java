/*
 * Serializable record of one Wi-Fi connection: network identity, timestamp, directory id, status
 * codes, location and mode flags. It is filled either all at once through the full constructor or
 * field by field through setters after the empty constructor.
 */
package app.connectivity.profile;

import java.io.Serializable;

public class ConnectionRecord implements Serializable{

	/**
	 * Strings start empty rather than null, so toString on a fresh record yields "--".
	 */
	private String ssid="";
	private String timeStamp="";
	private String dirId = "";
	private String bssid = "";
	private int connectionStatus = 0;
	private int connectionStatusCode = 0;
	
	private int rtnStatus = 0;
	private double latitude = 0;
	private double longitude = 0;
	
	private int connectMode = 0;
	
	private int requireAuth = 0;
	
	/**
	 * credStatus starts at -1 while the other ints start at 0, so a record built without the full
	 * constructor reports -1 until setCredStatus runs.
	 */
	private int credStatus = -1;
	
	/**
	 * No initializer, so sysTime is 0 until set.
	 */
	private long sysTime;

	public String getBssid() {
		return bssid;
	}

	public int getConnect_mode() {
		return connectMode;
	}


	public int getConnectionStatus() {
		return connectionStatus;
	}

	public int getConnectionStatusCode() {
		return connectionStatusCode;
	}

	public int getCredStatus() {
		return credStatus;
	}

	public String getDirId() {
		return dirId;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getRequreAuth() {
		return requireAuth;
	}

	public int getRtnStatus() {
		return rtnStatus;
	}

	public String getSsid() {
		return ssid;
	}

	public long getSysTime() {
		return sysTime;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setBssid(String bssid) {
		this.bssid = bssid;
	}

	public void setConnect_mode(int connect_mode) {
		this.connectMode = connect_mode;
	}

	public void setConnectionStatus(int connectionStatus) {
		this.connectionStatus = connectionStatus;
	}
	
	public void setExclusive(boolean isExclusive){
	}
	
	public void setConnectionStatusCode(int connectionStatusCode) {
		this.connectionStatusCode = connectionStatusCode;
	}
	public void setCredStatus(int credStatus) {
		this.credStatus = credStatus;
	}
	

	public void setDirId(String dirId) {
		this.dirId = dirId;
	}


	public void setRequreAuth(int requreAuth) {
		this.requireAuth = requreAuth;
	}

	public void setRtnStatus(int rtnStatus) {
		this.rtnStatus = rtnStatus;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public void setSysTime(long sysTime) {
		this.sysTime = sysTime;
	}
	
	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}
	
	@Override
	public String toString() {
	  // For ssid "Cafe", bssid "B1" and timeStamp "t" this gives "Cafe-B1-t"; a null field prints
	  // as "null".
	  return String.format("%s-%s-%s", ssid, bssid, timeStamp);
	}

	public ConnectionRecord() {
	  
	}
	/**
	 * Parameter order differs from field order: rtnStatus comes after requireAuth and before
	 * credStatus, so callers must follow this signature.
	 */
	public ConnectionRecord(String ssid , String timeStamp, String dirId,
			String bssid , int connectionStatus,
			int connectionStatusCode,
			double latitude, double longitude,
			int connectMode,
			int requireAuth, int rtnStatus, int credStatus, long sysTime){
		this.ssid = ssid;
		this.timeStamp = timeStamp;
		this.dirId = dirId;
		this.bssid = bssid;
		this.connectionStatus = connectionStatus;
		this.connectionStatusCode = connectionStatusCode;
		this.latitude = latitude;
		this.longitude = longitude;
		this.connectMode = connectMode;
		this.requireAuth = requireAuth;
		this.rtnStatus = rtnStatus;
		this.credStatus = credStatus;
		this.sysTime = sysTime;
	}
	
	
	
	

}
