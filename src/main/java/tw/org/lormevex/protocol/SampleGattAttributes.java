package tw.org.lormevex.protocol;

import java.util.HashMap;

/**
 * Names of the GATT services and characteristics a MorSensor shows.
 */
public class SampleGattAttributes {
	private static final HashMap<String, String> attributes = new HashMap<String, String>();

	/** MorSensor notifications (replies and readings) come on this characteristic. */
	public static final String MORSENSOR_NOTIFY = "00002a37-0000-1000-8000-00805f9b34fb";
	/** MorSensor commands are written to this characteristic. */
	public static final String MORSENSOR_WRITE = "00001525-1212-efde-1523-785feabcd123";
	/** Descriptor that switches notifications on. */
	public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

	static {
		// Services
		attributes.put("00001800-0000-1000-8000-00805f9b34fb", "Generic Access");
		attributes.put("00001801-0000-1000-8000-00805f9b34fb", "Generic Attribute");
		attributes.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");
		attributes.put("0000180d-0000-1000-8000-00805f9b34fb", "Heart Rate Service");
		attributes.put("0000180f-0000-1000-8000-00805f9b34fb", "Battery Service");
		// Characteristics
		attributes.put(MORSENSOR_NOTIFY, "MorSensor Notify");
		attributes.put(MORSENSOR_WRITE, "MorSensor Write");
		attributes.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
	}

	public static String lookup(String uuid, String defaultName) {
		String name = attributes.get(uuid == null ? null : uuid.toLowerCase());
		return name == null ? defaultName : name;
	}
}
