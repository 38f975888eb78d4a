/*
 * Holds the limits for one speed test: download and upload timeouts in milliseconds, where -1
 * means the parser found no value, an upload size in bytes, and a download resource set after
 * construction.
 */
package app.connectivity.profile;

import app.connectivity.profile.ConnectionProfilerParser.ProfileType;

public class SpeedTestLimits {

	private String downloadResource;
	private long downloadTimeout;
	private long uploadTimeout;
	private int uploadSize;

	public SpeedTestLimits(ProfileType type, long downloadTimeout, long uploadTimeout ) {
		this.downloadTimeout = downloadTimeout;
		this.uploadTimeout = uploadTimeout;
	}

	public SpeedTestLimits(ProfileType profileType, long downloadTimeout, long uploadTimeout, int downloadSize, int uploadSize) {
		
		this.downloadTimeout = downloadTimeout;
		this.uploadTimeout = uploadTimeout;
		this.uploadSize = uploadSize;
	}

	public String getDownloadResource() {
		return downloadResource;
	}

	public long getDownloadTimeout() {
		return downloadTimeout;
	}

	public int getUploadSize() {
		return uploadSize;
	}

	public long getUploadTimeout() {
		return uploadTimeout;
	}

	/**
	 * ConnectionProfilerParser sets this from the test element's text when that element ends, so
	 * it is null before then.
	 */
	public void setDownloadResource(String downloadResource) {
		this.downloadResource = downloadResource;
	}
}
