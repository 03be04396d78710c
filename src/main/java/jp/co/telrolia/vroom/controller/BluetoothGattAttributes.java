/*
 * Readable names of the GATT characteristics that BluetoothLE reports to Unity: the Device
 * Information characteristics it reads one by one, and Battery Level.
 */
package jp.co.telrolia.vroom.controller;

import java.util.HashMap;

public class BluetoothGattAttributes {
	private static HashMap<String, String> attributes = new HashMap();

	static {
		/* Device Information Service Characteristics */
		attributes.put("00002a23-0000-1000-8000-00805f9b34fb", "System ID");
		attributes.put("00002a24-0000-1000-8000-00805f9b34fb", "Model Number String");
		attributes.put("00002a25-0000-1000-8000-00805f9b34fb", "Serial Number String");
		attributes.put("00002a26-0000-1000-8000-00805f9b34fb", "Firmware Revision String");
		attributes.put("00002a27-0000-1000-8000-00805f9b34fb", "Hardware Revision String");
		attributes.put("00002a28-0000-1000-8000-00805f9b34fb", "Software Revision String");
		attributes.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
		attributes.put("00002a2a-0000-1000-8000-00805f9b34fb", "IEEE 11073-20601 Regulatory Certification Data List");
		/* BAS Characteristics */
		attributes.put("00002a19-0000-1000-8000-00805f9b34fb", "Battery Level");
	}

	/**
	 * The name of a known UUID (lower case, as UUID.toString() gives it), else defaultName.
	 */
	public static String lookup(String uuid, String defaultName) {
		String name = attributes.get(uuid);
		return name == null ? defaultName : name;
	}
}
