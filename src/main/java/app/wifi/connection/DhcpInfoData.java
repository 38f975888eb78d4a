/*
 * Holds the integer fields of a DHCP lease. The addresses are converted to dotted strings with
 * StringUtils.ipAddressToString each time a getter or toString runs, while the lease duration
 * stays a plain number.
 */
package app.wifi.connection;

import app.util.StringUtils;

/**
 * The DHCP lease of the Wi-Fi link (from android.net.DhcpInfo), with the addresses in dotted
 * form.
 */
public class DhcpInfoData {
	private final int dns1;
	private final int dns2;
	private final int gateway;
	private final int ipAddress;
	private final int leaseDuration;
	private final int serverAddress;

	public DhcpInfoData(int dns1, int dns2, int gateway, int ipAddress, int leaseDuration,
			int serverAddress) {
		this.dns1 = dns1;
		this.dns2 = dns2;
		this.gateway = gateway;
		this.ipAddress = ipAddress;
		this.leaseDuration = leaseDuration;
		this.serverAddress = serverAddress;
	}

	public String getDns1() {
		return StringUtils.ipAddressToString(dns1);
	}

	public String getDns2() {
		return StringUtils.ipAddressToString(dns2);
	}

	public String getGateway() {
		return StringUtils.ipAddressToString(gateway);
	}

	public String getServerAddress() {
		return StringUtils.ipAddressToString(serverAddress);
	}

	@Override
	public String toString() {
		// The device's own address has no getter, so it is converted here directly. The lease is
		// printed as the raw int.
		return String.format("ip=%s gateway=%s dns1=%s dns2=%s server=%s lease=%d",
				StringUtils.ipAddressToString(ipAddress), getGateway(), getDns1(), getDns2(),
				getServerAddress(), leaseDuration);
	}
}
