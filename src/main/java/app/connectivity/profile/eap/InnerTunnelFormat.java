package app.connectivity.profile.eap;

/** The identity format used inside the EAP tunnel, as the directory's Format text gives it. */
public class InnerTunnelFormat {

  private final String value;

  public InnerTunnelFormat(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
