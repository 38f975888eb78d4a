/*
 * State payload carrying the SSID and BSSID of a Wi-Fi network, set once in the constructor.
 */
package com.sollevel.auth.fhis.payloads;

import com.sollevel.statemachine.State;

public class WifiPayload extends State
{
  private String ssid;
  private String bssid;

  public WifiPayload(String ssid, String bssid)
  {
    this.ssid = ssid;
    this.bssid = bssid;
  }
  public String getBssid()
  {
    return bssid;
  }

  public String getSsid()
  {
    return ssid;
  }
}
