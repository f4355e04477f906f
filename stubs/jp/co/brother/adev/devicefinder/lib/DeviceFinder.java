// Stand-in for the SNMP device finder: answers for the one stand-in printer, at 127.0.0.1.
package jp.co.brother.adev.devicefinder.lib;

import java.util.Vector;

import com.obvovan.ptouch.sdk.Parameter;
import com.obvovan.ptouch.sdk.PrinterInfo;

/**
 * The stand-in printer (stubs/printer/PrinterListener on 127.0.0.1:9100) has the MAC address MAC and
 * is a ready printer of the model the print job is set to. Other addresses have no device: their
 * values are "". Never throws, never returns null.
 */
public class DeviceFinder {
	private static final String IP = "127.0.0.1";
	public static final String MAC = "02:00:00:00:91:00";

	private static final String OID_STATUS = "1.3.6.1.4.1.2435.3.3.9.1.6.1.0";
	private static final String OID_MAC = "1.3.6.1.2.1.2.2.1.6.1";
	private static final String OID_READY = "1.3.6.1.4.1.11.2.3.9.1.1.2.15.0";
	private static final String OID_COVER_OPEN = "1.3.6.1.4.1.11.2.3.9.1.1.2.17.0";
	private static final String OID_PAPER_EMPTY = "1.3.6.1.4.1.11.2.3.9.1.1.2.11.0";

	public String getMibValue(String ip, String oid) {
		if (!IP.equals(ip)) {
			return "";
		}
		switch (oid) {
		case OID_STATUS:
			return statusValue();
		case OID_MAC:
			return MAC;
		case OID_READY:
			return "1";
		case OID_COVER_OPEN:
		case OID_PAPER_EMPTY:
			return "0";
		default:
			return "";
		}
	}

	/** The devices whose MAC address is mac (case aside). */
	public Vector<DevSet> discoverDeviceMacAddress(String mac) {
		Vector<DevSet> devices = new Vector<DevSet>();
		if (MAC.equalsIgnoreCase(mac)) {
			devices.add(new DevSet(IP));
		}
		return devices;
	}

	/*
	 * The 32 status bytes of a ready printer, as "0x" and hex pairs: series 80 20 42, the model's two
	 * bytes, full battery (4) and status type 0 (a status reply, no error).
	 */
	private String statusValue() {
		byte[] status = new byte[32];
		status[0] = (byte) 0x80;
		status[1] = 0x20;
		status[2] = 0x42;
		PrinterInfo.Model model = new Parameter().getModel();
		String name = model == null ? "" : model.name();
		if (name.startsWith("RJ_")) {
			// RJ_4030 "71", RJ_4040 "72"
			status[3] = 0x37;
			status[4] = (byte) (name.charAt(5) - '3' + 0x31);
		} else if (name.startsWith("PJ_")) {
			// PJ_5x0 .. PJ_6x3: the hundreds digit, then the last digit
			status[3] = (byte) name.charAt(3);
			status[4] = (byte) name.charAt(5);
		} else if (name.startsWith("MW_")) {
			// MW_140BT "M4", MW_145BT "M5", MW_260 "M6"
			status[3] = 0x4D;
			status[4] = (byte) (name.equals("MW_260") ? 0x36 : name.charAt(5) == '0' ? 0x34 : 0x35);
		}
		status[6] = 4;
		StringBuilder value = new StringBuilder("0x");
		for (byte b : status) {
			value.append(String.format("%02x", b & 0xff));
		}
		return value.toString();
	}
}
