/*
 * Stores one integer failure status; isUnitedServiceCheckFailure returns it unchanged, 0 until
 * set.
 */
package app.connect.status;

public class ServiceFailure {

	private int failureStatus;

	public int isUnitedServiceCheckFailure() {
		return failureStatus;
	}

	public void setServiceFailureStatus(int status) {
		failureStatus = status;
		
	}
}
