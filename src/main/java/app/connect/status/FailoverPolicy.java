/*
 * Holds the error codes passed to the constructor and hands back that same list from
 * getFailoverErrorList.
 */
package app.connect.status;

import java.util.List;

public class FailoverPolicy {
	private final List<Integer> failoverErrors;

	public FailoverPolicy(boolean hotspotEnabled, boolean forceAcsPortalValidation,
			final List<Integer> errCodes) {
		// Kept by reference, so later changes by the caller show through the getter.
		this.failoverErrors = errCodes;
	}

	public List<Integer> getFailoverErrorList() {
		return failoverErrors;
	}

	public void setFinalState(boolean userSelected) {
	}
}
