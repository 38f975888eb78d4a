/*
 * Holds the current active network, the list of WiFi networks and an error code, with every method
 * that reads or changes them synchronized on the instance. clone gives callers a separate copy to
 * work on, and clear resets everything.
 */
package app.autoconnect;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * NetworkInfo2 contains the active network and the list of wifi networks
 */

public class NetworkInfo2 {

  private Network2 activeNetwork;
  /**
   * getNetworkList and setNetworkList hand over this list itself, so clear empties any list a
   * caller passed in or fetched.
   */
  private ArrayList<WifiNetwork> networkList = new ArrayList<WifiNetwork>();
  /**
   * Zero means no error; toString then omits the error part.
   */
  private int errorCode = 0;

    public NetworkInfo2() {
    }

    synchronized void setActiveNetwork(Network2 network) {
        activeNetwork = network;
    }

    public synchronized Network2 getActiveNetwork() {
        return activeNetwork;
    }

    public synchronized ArrayList<WifiNetwork> getNetworkList() {
        return networkList;
    }


    public synchronized void setErrorCode(int code) {
        errorCode = code;
    }

    public synchronized void setNetworkList(ArrayList<WifiNetwork> networkList) {
        this.networkList = networkList;
    }

    @Override
    public synchronized String toString() {
        // Example: no active network, two entries and error 0 give "Networks=2, NetworkList=[a b
        // ]", where a and b are the entries' compact strings.
        StringBuffer result = new StringBuffer("Networks=" + networkList.size());

        if (activeNetwork != null) {
            result.append("ActiveNetwork=[");
            result.append(activeNetwork.toString());
            result.append("] ");
        }

        result.append(", NetworkList=[");
        Iterator<WifiNetwork> it = networkList.iterator();

        while (it.hasNext()) {
            result.append(it.next().toCompactString());
            result.append(" ");
        }
        result.append("]");
        if (errorCode != 0) {
            result.append(", Error : ");
            result.append(errorCode);
        }
        return result.toString();
    }

    @Override
    public synchronized NetworkInfo2 clone() {
        NetworkInfo2 newInfo = new NetworkInfo2();

        if (activeNetwork != null) {
            // Any active network that is not WiFi is cast to MobileNetwork before cloning.
            if (activeNetwork instanceof WifiNetwork) {
                newInfo.activeNetwork = ((WifiNetwork)activeNetwork).clone();
            } else {
                newInfo.activeNetwork = ((MobileNetwork)activeNetwork).clone();
            }

        } else {
            newInfo.activeNetwork = null;
        }

        // The copy gets a new list holding each entry's clone(), so later changes to this object's
        // list do not touch it.
        for (WifiNetwork network : networkList) {
            newInfo.networkList.add(network.clone());
        }
        newInfo.errorCode = errorCode;

        return newInfo;
    }

    synchronized void clear() {
        activeNetwork = null;
        networkList.clear();
        errorCode = 0;
    }

}
