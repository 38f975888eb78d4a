/*
 * Maps each custom dimension to a fixed Google Analytics dimension slot number, read through
 * index(); slots 2 to 6 are not assigned here.
 */
package analytics;

public enum CustomDimensionIndex {
	IGNORE_BATTERY_OPTIMIZATIONS(1), Client_ID(7), Install_ID(8), Profile_ID(9), Credential_State(10), 
	Activation_Params(11), Account_Params(12), User_Preferences(13), Usage_Limit(14), Speed_Test_Params(15), 
	Connection_Params(16), LocationInfo_Params(17), Hotspot_Param(18), Extra_Params(19);	
	
	private final int dimensionIndex;
	private CustomDimensionIndex(int dimensionIndex) {
		this.dimensionIndex = dimensionIndex;
	}
	
	public int index() {
		return dimensionIndex;
	}
}
