/*
 * Captures the attributes of a mobile network as a Network2 with access type "mobile". The values
 * are read from an MdsNetwork once, at construction, and no setters exist. getMdsNetworkType
 * supplies the key that EnvironmentMonitor uses for its cellular QoE cache.
 */
package app.autoconnect;

import app.core.connect.mds.MdsNetwork;

public class MobileNetwork extends Network2 {

  private String networkTypeStr;
  private String cellId;
  private String countryIso;
  private String deviceId;
  private String subscriberId;
  private String simOperator;
  private String simOperatorName;
  private int mdsNetworkType;

    private boolean roaming;

    /**
     * Each field is read once from the given network; later changes in that object do not reach
     * this one.
     */
    MobileNetwork(MdsNetwork mni) {
      super("mobile");

      this.networkTypeStr = mni.getMdsNetworkTypeStr();
      this.cellId = mni.getCellId();
      this.countryIso = mni.getNetworkCountryIso();
      this.deviceId = mni.getDeviceId();
      this.subscriberId = mni.getSubscriberId();
      this.simOperator = mni.getSimOperator();
      this.simOperatorName = mni.getSimOperatorName();
      this.mdsNetworkType = mni.getMdsNetworkType();
        this.roaming = mni.isRoaming();
    }

    public String getCellId() {
        return cellId;
    }

    public String getCountryIso() {
        return countryIso;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getMdsNetworkType() {
        return mdsNetworkType;
    }

    public String getNetworkTypeStr() {
        return networkTypeStr;
    }

    public String getSimOperator() {
        return simOperator;
    }

    public String getSimOperatorName() {
        return simOperatorName;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public boolean isRoaming() {
        return roaming;
    }

    /**
     * NetworkInfo2.toString prints this inside its ActiveNetwork brackets.
     */
    @Override
    public String toString() {
        return networkTypeStr;
    }

    /**
     * Builds the copy through the no-argument constructor, then assigns every field from this
     * object's getters while holding this object's lock.
     */
    @Override
    public synchronized MobileNetwork clone() {
        MobileNetwork mobileNetwork = new MobileNetwork();
        mobileNetwork.networkTypeStr = getNetworkTypeStr();
        mobileNetwork.cellId = getCellId();
        mobileNetwork.countryIso = getCountryIso();
        mobileNetwork.deviceId = getDeviceId();
        mobileNetwork.subscriberId = getSubscriberId();
        mobileNetwork.simOperator = getSimOperator();
        mobileNetwork.simOperatorName = getSimOperatorName();
        mobileNetwork.mdsNetworkType = getMdsNetworkType();
        mobileNetwork.roaming = isRoaming();
        return mobileNetwork;
    }

    
    /**
     * Leaves every field at its default of null, 0 or false until it is assigned, as clone does.
     */
    MobileNetwork() {
      super("mobile");
    }

}
