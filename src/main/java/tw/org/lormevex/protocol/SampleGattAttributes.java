/*
 * Maps standard Bluetooth service UUIDs to readable names; lookup returns the caller's default for
 * any UUID not in the table.
 */
package tw.org.lormevex.protocol;

import java.util.HashMap;

/**
 * Names of the GATT services a MorSensor shows.
 */
public class SampleGattAttributes {
	private static final HashMap<String, String> attributes = new HashMap<String, String>();

	static {
		attributes.put("00001800-0000-1000-8000-00805f9b34fb", "Generic Access");
		attributes.put("00001801-0000-1000-8000-00805f9b34fb", "Generic Attribute");
		attributes.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");
		attributes.put("0000180d-0000-1000-8000-00805f9b34fb", "Heart Rate Service");
		attributes.put("0000180f-0000-1000-8000-00805f9b34fb", "Battery Service");
	}

	public static String lookup(String uuid, String defaultName) {
		// Keys are lowercase, so an uppercase UUID still matches; a null uuid is looked up as a
		// null key, which finds nothing and gives the default.
		String name = attributes.get(uuid == null ? null : uuid.toLowerCase());
		return name == null ? defaultName : name;
	}
}
