// Stand-in for the device finder's found device: the address ComNet reads.
package jp.co.brother.adev.devicefinder.lib;

public class DevSet {
	private final String ip;

	public DevSet(String ip) {
		this.ip = ip;
	}

	public String getIp() {
		return ip;
	}
}
