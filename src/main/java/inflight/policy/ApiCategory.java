/*
 * Names the API kinds an auth service can declare; searchEnum maps a category attribute to one of
 * them by case-insensitive name and returns null if none matches.
 */
package inflight.policy;

public enum ApiCategory
{
	ActivateDevice,
	ActivationState,
	AirlinePortal,
	ArchCheckURL,
	CaptchaURL,
	FlightInformation,
	PortalStatus,
	ServiceStatus,
	RoamingPortal,
	ValidateCaptchaURL,
	FalsePositiveStatus; 
	
	
	private static ApiCategory[] cache;
	
	public static ApiCategory searchEnum(String category)
	{
		if(cache == null)
			cache = ApiCategory.values();
		
		for(ApiCategory apiCategory : cache)
			if(apiCategory.name().compareToIgnoreCase(category) == 0)
				return apiCategory;
		
		return null;
	}
}
