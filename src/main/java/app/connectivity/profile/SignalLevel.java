/*
 * Holds the error code strings that SignalThresholdParser collects for one signal level.
 */
package app.connectivity.profile;

import java.util.ArrayList;

public class SignalLevel {
	
	/**
	 * Public and mutable; entries are appended in document order as Error elements end.
	 */
	public ArrayList<String> errorCodes = new ArrayList<String>();
	
	SignalLevel()
	{
	    
	}
	
	public void setMax(String current) {
    }

	public void setMessageId(String current) {
    }

	public void setMin(String current) {
    }

	public void setNotificationId(String current) {
    }

}
