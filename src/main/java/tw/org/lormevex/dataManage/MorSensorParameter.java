package tw.org.lormevex.dataManage;

import java.util.ArrayList;
import java.util.List;

/**
 * Values shared by the BLE setup and the Wi-Fi screens: the boards' sensor lists and the Wi-Fi
 * settings that WIFIListActivity collects and SendMorSensorCommandsKt sends.
 */
public class MorSensorParameter {

	/**
	 * Most boards served at once over Wi-Fi. The per-device arrays in this package, MainTabActivity
	 * and WiFiControlActivity are sized from it.
	 */
	public static int clientCount = 5;

	/**
	 * One entry per board, in connection order: its sensor-list reply as received,
	 * {0x02, n, id1, ..., idn, zero padding}, each id a signed byte.
	 */
	public static List<short[]> sensorList = new ArrayList<short[]>();

	/**
	 * Per board: its temperature reading needs the slow self-heating correction that
	 * MainTabActivity adds to temptureCalibration.
	 */
	public static boolean[] sensorTempture = new boolean[clientCount];

	/**
	 * The thermal camera reports its own temperature (firmware flag bit 1).
	 */
	public static boolean iriTemperatureVersion = false;

	/**
	 * SET_AP_SSID / SET_AP_PASSWORD commands as DataTransform.checkLengthASCII builds them. The
	 * second parts stay null for texts of 18 characters or fewer.
	 */
	public static short[] ssid = new short[20];
	public static short[] ssid2 = null;
	public static short[] pwd = new short[20];
	public static short[] pwd2 = null;

	/**
	 * Server address and port as sent in the 0x43 command; port1 is the high byte.
	 */
	public static byte ip1, ip2, ip3, ip4, port1, port2;

	/**
	 * Returns the sensor a board is shown as, from its sensor-list reply {0x02, n, id1, ..., idn}.
	 * A temperature/humidity board also lists UV (-64), and is shown as -128. Returns 0 for a
	 * list without sensors.
	 */
	public static short searchSensor(short[] list) {
		if (list == null || list.length < 3) {
			return 0;
		}
		int end = Math.min(list.length, 2 + Math.max(0, (int) list[1]));
		for (int i = 2; i < end; i++) {
			if (list[i] == -128) {
				return -128;
			}
		}
		return end > 2 ? list[2] : 0;
	}

	/**
	 * Name of the sensor searchSensor picks for this list.
	 */
	public static String searchSensorName(short[] list) {
		return sensorName(searchSensor(list));
	}

	/**
	 * Display name of one sensor ID (a signed byte value).
	 */
	public static String sensorName(short id) {
		switch (id) {
			case -128:
				return "T/H/UV";
			case -64:
				return "UV";
			case -96:
				return "SpO2";
			case -94:
				return "Alcohol";
			case 82:
				return "Color";
			case -92:
				return "Mic";
			case -120:
				return "Pressure";
			case -56:
				return "IRI";
			case -122:
				return "CO2";
			case -124:
				return "CO";
			case -60:
				return "IRD";
			case -58:
				return "USD";
			case -48:
			case 80:
				return "Motion";
			case -118:
				return "HCHO";
			case -116:
				return "PM2.5";
			case 8:
				return "Spectrometer";
			case -88:
				return "PIR";
			case -18:
				return "Develop";
			default:
				return "0x" + SensorName_DECtoHEX(id);
		}
	}

	/**
	 * Two uppercase hex digits of the ID's low byte, so -56 gives "C8" and 82 gives "52".
	 */
	public static String SensorName_DECtoHEX(short id) {
		return String.format("%02X", id & 0xFF);
	}
}
