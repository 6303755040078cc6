package tw.org.lormevex.dataManage;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.nio.ByteBuffer;
import java.util.Locale;

import tw.org.lormevex.control_activity.MainTabActivity;
import tw.org.lormevex.control_activity.WiFiControlActivity;
import tw.org.lormevex.view.MyGLRenderer;

/**
 * Shared sensor state and byte conversions: the last decoded values the screens read, the
 * drawable helpers every screen uses, and the decoder of the Wi-Fi replies.
 */
public class DataTransform {
	private static final String TAG = "DataTransform";

	/** Pixels of one thermal camera frame (80 x 60). */
	public static final int IRI_PIXEL_COUNT = 4800;
	/** Samples of one SpO2 file. */
	public static final int SPO2_SAMPLE_COUNT = 1024;
	/** Samples per second of the SpO2 file, used for the heart rate. */
	public static final int SPO2_SAMPLE_RATE = 100;
	/** Data bytes after the 4-byte header of a Wi-Fi file packet. */
	private static final int WIFI_FILE_DATA_LENGTH = 1408;

	/** Battery level in percent, from the 0x2C power reply. */
	public static float PowerPercentage = 0;
	/** True while the board is charging, from the 0x14 power reply. */
	public static boolean PowerChargingStatus = false;
	/** Last colour reading as Color.rgb gives it; 0 until the first reading. */
	public static int color = 0;
	/** Thermal camera temperature in °C; picks the IRIView calibration curve. */
	public static float tCameraTemp = 0;
	/** Set while a screen's views are being released; displays skip updates meanwhile. */
	public static boolean recycleStatus = false;
	/** CO2 readings since the measurement was started. */
	public static int co2Count = 0;
	/** Set by the motion screens' init button; MyGLRenderer takes the next reading as zero. */
	public static boolean initStatus = false;

	/** Per Wi-Fi device: the last complete thermal camera frame. */
	public static float[][] iriPixels = new float[MorSensorParameter.clientCount][IRI_PIXEL_COUNT];
	/** Per Wi-Fi device: the board carries that sensor (set by MainTabActivity). */
	public static boolean[] checkAlcohol = new boolean[MorSensorParameter.clientCount];
	public static boolean[] checkCO2 = new boolean[MorSensorParameter.clientCount];
	public static boolean[] checkIRI = new boolean[MorSensorParameter.clientCount];

	/**
	 * Last decoded values of the BLE sensor. Screens take the array itself, may change it and hand
	 * it back with setRawData.
	 */
	private static float[] rawData = new float[10];

	public static float[] getData() {
		return rawData;
	}

	public static void setRawData(float[] data) {
		rawData = data;
	}

	// ---------------------------------------------------------------- drawables

	public static void setImageViewDrawable(Context context, ImageView view, int resId) {
		if (context == null || view == null) return;
		view.setImageDrawable(ContextCompat.getDrawable(context, resId));
	}

	/** Image buttons carry their picture as background, as the screens' own setBackground calls do. */
	public static void setImageButtonDrawable(Context context, ImageButton view, int resId) {
		setBackground(context, view, resId);
	}

	public static void setLinearLayout(Context context, LinearLayout view, int resId) {
		setBackground(context, view, resId);
	}

	public static void setRelativeLayout(Context context, RelativeLayout view, int resId) {
		setBackground(context, view, resId);
	}

	public static void setFrameLayout(Context context, FrameLayout view, int resId) {
		setBackground(context, view, resId);
	}

	private static void setBackground(Context context, View view, int resId) {
		if (context == null || view == null) return;
		view.setBackground(ContextCompat.getDrawable(context, resId));
	}

	// ---------------------------------------------------------------- bytes

	/**
	 * Hex text to bytes. Anything that is not a hex digit (spaces, colons) is skipped, so
	 * "F3 A2 0a" gives {-13, -94, 10}; a trailing odd digit is dropped.
	 */
	public static byte[] hexToBytes(String hex) {
		StringBuilder digits = new StringBuilder(hex.length());
		for (int i = 0; i < hex.length(); i++) {
			if (Character.digit(hex.charAt(i), 16) >= 0) {
				digits.append(hex.charAt(i));
			}
		}
		byte[] bytes = new byte[digits.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) ((Character.digit(digits.charAt(2 * i), 16) << 4)
					| Character.digit(digits.charAt(2 * i + 1), 16));
		}
		return bytes;
	}

	/** Unsigned big-endian 16-bit value, as WIFIException reads it: 0xFF, 0xFE gives 65534. */
	public static int convertTwoBytesToIntUnsigned(byte b1, byte b2) {
		return WIFIException.convertTwoBytesToIntUnsigned(b1, b2);
	}

	/** Big-endian IEEE-754 float at offset; 0 if the packet is too short. */
	public static float bytesToFloat(byte[] packet, int offset) {
		if (packet == null || offset < 0 || offset + 4 > packet.length) return 0;
		return ByteBuffer.wrap(packet, offset, 4).getFloat();
	}

	/**
	 * Builds a 0x41 (SSID) or 0x42 (password) command: cmd, part, then the 18 characters of that
	 * part (part 1 is characters 0-17, part 2 characters 18-35), zero-padded to 20.
	 */
	public static short[] checkLengthASCII(int part, String text, byte cmd) {
		short[] command = new short[20];
		command[0] = cmd;
		command[1] = (short) part;
		int start = (part - 1) * 18;
		for (int i = 0; i < 18 && start + i < text.length(); i++) {
			command[2 + i] = (short) (text.charAt(start + i) & 0xFF);
		}
		return command;
	}

	// ---------------------------------------------------------------- sensor formulas

	/** Raw 0x6666 gives about 23.44 °C. */
	public static float temperatureFromRaw(int raw) {
		return (float) (raw * 175.72 / 65536 - 46.85);
	}

	/** Raw 0x8000 gives 56.5 %. */
	public static float humidityFromRaw(int raw) {
		return (float) (raw * 125.0 / 65536 - 6);
	}

	/** Raw 300 gives 3.00. */
	public static float uvFromRaw(int raw) {
		return raw / 100.0f;
	}

	/**
	 * SpO2 and heart rate from n red/infrared samples taken at SPO2_SAMPLE_RATE. With DC the mean
	 * and AC the peak-to-peak of each channel, R = (ACred/DCred) / (ACir/DCir) and SpO2 = 110 - 25 R.
	 * The heart rate comes from the upward crossings of the infrared mean: k crossings, the first
	 * at n1 and the last at nk, give 60 * rate * (k - 1) / (nk - n1) beats per minute.
	 */
	public static float[] spo2FromSamples(int[] red, int[] ir, int n) {
		if (n < 2) return new float[] {0, 0};
		double dcRed = 0, dcIr = 0;
		int minRed = red[0], maxRed = red[0], minIr = ir[0], maxIr = ir[0];
		for (int i = 0; i < n; i++) {
			dcRed += red[i];
			dcIr += ir[i];
			minRed = Math.min(minRed, red[i]);
			maxRed = Math.max(maxRed, red[i]);
			minIr = Math.min(minIr, ir[i]);
			maxIr = Math.max(maxIr, ir[i]);
		}
		dcRed /= n;
		dcIr /= n;
		float spo2 = 0;
		if (dcRed > 0 && dcIr > 0 && maxIr > minIr) {
			double r = ((maxRed - minRed) / dcRed) / ((maxIr - minIr) / dcIr);
			spo2 = (float) (110 - 25 * r);
		}

		int crossings = 0, first = -1, last = -1;
		for (int i = 1; i < n; i++) {
			if (ir[i - 1] < dcIr && dcIr <= ir[i]) {
				if (first < 0) first = i;
				last = i;
				crossings++;
			}
		}
		float hr = crossings > 1 ? 60f * SPO2_SAMPLE_RATE * (crossings - 1) / (last - first) : 0;
		return new float[] {spo2, hr};
	}

	/**
	 * Motion reading from nine signed 16-bit raws at offset: gyro x, y, z in °/s (raw / 10), then
	 * acc x, y, z in g and mag x, y, z in gauss (raw / 1000). Raws past count stay 0.
	 */
	public static float[] motionFromRaw(byte[] p, int offset, int count) {
		float[] values = new float[9];
		for (int i = 0; i < 9 && offset + 1 + 2 * i < count; i++) {
			values[i] = WIFIException.convertTwoBytesToIntSigned(p[offset + 2 * i], p[offset + 1 + 2 * i]) / (i < 3 ? 10f : 1000f);
		}
		return values;
	}

	// ---------------------------------------------------------------- Wi-Fi

	private static int[] iriPacketTotal = new int[MorSensorParameter.clientCount];
	private static int[] iriPacketIndex = new int[MorSensorParameter.clientCount];
	private static int[] spo2PacketTotal = new int[MorSensorParameter.clientCount];
	private static int[] spo2PacketIndex = new int[MorSensorParameter.clientCount];
	private static int[] spo2Samples = new int[MorSensorParameter.clientCount];
	private static int[][] spo2Red = new int[MorSensorParameter.clientCount][SPO2_SAMPLE_COUNT];
	private static int[][] spo2Ir = new int[MorSensorParameter.clientCount][SPO2_SAMPLE_COUNT];

	/**
	 * Decodes one reply read by WifiServerThread for a device slot and shows it through
	 * MainTabActivity.DisplaySensorData. length is the byte count read minus one.
	 */
	public static void wifiDecode(byte[] packet, int device, int length) {
		int count = Math.min(length + 1, packet == null ? 0 : packet.length);
		if (count < 4 || device < 0 || device >= MorSensorParameter.clientCount) {
			return;
		}
		switch (packet[0]) {
			case (byte) 0xA3:
				decodeSensorData(packet, device, count);
				break;
			case (byte) 0x81:
				if (packet[1] == (byte) 0xAA) {
					decodePower(packet, device, count);
				} else if (packet[1] == (byte) 0xC8 && count >= 8) {
					tCameraTemp = bytesToFloat(packet, 4);
					display((short) -56, device, "IRI:0%", new float[] {tCameraTemp});
				}
				break;
			case (byte) 0xA1:
				if (count >= 6) {
					decodeFileSize(packet, device);
				}
				break;
			case (byte) 0xA2:
				decodeFilePacket(packet, device, count);
				break;
			case (byte) 0xE1:
				Log.w(TAG, "wifiDecode: device " + device + " reports a fault");
				break;
			default:
				break;
		}
	}

	private static void decodePower(byte[] packet, int device, int count) {
		if (count < 5) return;
		if (packet[3] == 0x2C) {
			int percent = packet[4] & 0xFF;
			display((short) 44, device, "\u96fb\u6c60\u96fb\u91cf: " + percent + "%", new float[] {percent});
		} else if (packet[3] == 0x14) {
			boolean charging = packet[4] != 0;
			display((short) 20, device, charging ? "\u5145\u96fb\u4e2d" : "\u672a\u5145\u96fb",
					new float[] {charging ? 1 : 0});
		}
	}

	private static void decodeSensorData(byte[] p, int device, int count) {
		String text;
		float[] values;
		short sensor = p[1];
		switch (p[1]) {
			case (byte) 0x80: {
				float temp = temperatureFromRaw(convertTwoBytesToIntUnsigned(p[4], p[5]))
						- MainTabActivity.temptureCalibration[device];
				float humi = humidityFromRaw(convertTwoBytesToIntUnsigned(p[6], p[7]));
				values = new float[] {temp, humi};
				text = String.format(Locale.US, "Temp: %.1f\nHumi: %.1f\n", temp, humi);
				break;
			}
			case (byte) 0xC0: {
				// little-endian
				float uv = uvFromRaw(convertTwoBytesToIntUnsigned(p[5], p[4]));
				values = new float[] {uv};
				text = String.format(Locale.US, "UV: %.2f", uv);
				break;
			}
			case (byte) 0x84:
				values = new float[] {bytesToFloat(p, 4)};
				text = String.format(Locale.US, "CO\n%.2f", values[0]);
				break;
			case (byte) 0x86:
				values = new float[] {bytesToFloat(p, 4)};
				text = "CO2\n" + (int) values[0];
				if (checkCO2[device]) co2Count++;
				break;
			case (byte) 0x8A:
				values = new float[] {bytesToFloat(p, 4)};
				text = String.format(Locale.US, "HCHO\n%.2f", values[0]);
				break;
			case (byte) 0x8C:
				values = new float[] {bytesToFloat(p, 4)};
				text = "PM2.5\n" + Math.round(values[0]);
				break;
			case (byte) 0xA2:
				values = new float[] {bytesToFloat(p, 4)};
				text = String.format(Locale.US, "Alcohol\n%.3f", values[0]);
				break;
			case (byte) 0xA8:
				values = new float[] {bytesToFloat(p, 4)};
				text = String.format(Locale.US, "PIR\n%.1f", values[0]);
				break;
			case (byte) 0xC4:
				values = new float[] {WIFIException.convertTwoBytesToIntSigned(p[4], p[5])};
				text = "IRD\n" + (int) values[0];
				break;
			case (byte) 0xC6: {
				float echo = bytesToFloat(p, 4);
				values = new float[] {echo, echo / 58f};
				text = String.format(Locale.US, "USD\n%.1f", values[1]);
				break;
			}
			case (byte) 0x88:
				values = new float[] {bytesToFloat(p, 4), bytesToFloat(p, 8)};
				text = String.format(Locale.US, "Pressure\n%.1f\nTemp\n%.1f", values[0], values[1]);
				break;
			case (byte) 0xA4:
				values = new float[] {bytesToFloat(p, 4)};
				text = "Mic:" + Math.round(values[0]) + "dB";
				break;
			case (byte) 0xAA:
				// the spectrometer is read as AA but listed as 08
				sensor = 8;
				values = new float[] {bytesToFloat(p, 4)};
				text = String.format(Locale.US, "Spe:%.2fnm", values[0]);
				break;
			case (byte) 0x52: {
				int r = colourChannel(bytesToFloat(p, 4));
				int g = colourChannel(bytesToFloat(p, 8));
				int b = colourChannel(bytesToFloat(p, 12));
				values = new float[] {r, g, b};
				text = "Red: " + r + "\nGreen: " + g + "\nBlue: " + b;
				break;
			}
			case (byte) 0xD0:
			case (byte) 0x50: {
				values = motionFromRaw(p, 4, count);
				MyGLRenderer.setSensorValues(values);
				text = String.format(Locale.US, "Gyro: %.1f, %.1f, %.1f", values[0], values[1], values[2]);
				break;
			}
			case (byte) 0x11: {
				// development board: the payload as it came
				sensor = -18;
				StringBuilder sb = new StringBuilder("Develop\n");
				values = new float[count - 4];
				for (int i = 4; i < count; i++) {
					values[i - 4] = p[i] & 0xFF;
					sb.append(String.format("%02X", p[i]));
				}
				text = sb.toString();
				break;
			}
			default:
				return;
		}
		display(sensor, device, text, values);
	}

	/** A colour value rounded and held to 0..255. */
	public static int colourChannel(float value) {
		return Math.max(0, Math.min(255, Math.round(value)));
	}

	private static void decodeFileSize(byte[] p, int device) {
		int total = convertTwoBytesToIntUnsigned(p[4], p[5]);
		if (p[1] == (byte) 0xC8) {
			iriPacketTotal[device] = total;
			iriPacketIndex[device] = 0;
			display((short) -56, device, "IRI:0%", new float[] {total});
		} else if (p[1] == (byte) 0xA0) {
			spo2PacketTotal[device] = total;
			spo2PacketIndex[device] = 0;
			spo2Samples[device] = 0;
		}
	}

	private static void decodeFilePacket(byte[] p, int device, int count) {
		int end = Math.min(count, 4 + WIFI_FILE_DATA_LENGTH);
		if (p[1] == (byte) 0xC8) {
			int pixel = iriPacketIndex[device] * (WIFI_FILE_DATA_LENGTH / 2);
			for (int i = 4; i + 1 < end && pixel < IRI_PIXEL_COUNT; i += 2) {
				iriPixels[device][pixel++] = convertTwoBytesToIntUnsigned(p[i], p[i + 1]);
			}
			iriPacketIndex[device]++;
			int total = Math.max(iriPacketTotal[device], 1);
			boolean done = iriPacketIndex[device] >= total || pixel >= IRI_PIXEL_COUNT;
			if (done) {
				// lets the start button start the next frame
				WiFiControlActivity.iriCount[device] = 0;
			}
			int percent = done ? 100 : Math.min(99, iriPacketIndex[device] * 100 / total);
			display((short) -56, device, "IRI:" + percent + "%", new float[] {percent});
		} else if (p[1] == (byte) 0xA0) {
			int n = spo2Samples[device];
			for (int i = 4; i + 3 < end && n < SPO2_SAMPLE_COUNT; i += 4) {
				spo2Red[device][n] = convertTwoBytesToIntUnsigned(p[i], p[i + 1]);
				spo2Ir[device][n] = convertTwoBytesToIntUnsigned(p[i + 2], p[i + 3]);
				n++;
			}
			spo2Samples[device] = n;
			spo2PacketIndex[device]++;
			if (n >= SPO2_SAMPLE_COUNT || spo2PacketIndex[device] >= Math.max(spo2PacketTotal[device], 1)) {
				float[] result = spo2FromSamples(spo2Red[device], spo2Ir[device], n);
				// stops the requests of WifiServerThread
				WiFiControlActivity.spo2Count[device] = false;
				display((short) -96, device, String.format(Locale.US, "SpO2: %.1f\nHR: %.1f", result[0], result[1]),
						new float[] {result[0], result[1], n});
			}
		}
	}

	/**
	 * Hands a decoded reply to the Wi-Fi overview once it exists; before that (the boards connect
	 * while BLEControlActivity still sets them up) there are no views to show it in.
	 */
	private static void display(short sensor, int device, String text, float[] values) {
		if (MainTabActivity.mMainTabActivity == null
				|| device >= MainTabActivity.tv_device_sensor_data.size()) {
			Log.d(TAG, "wifiDecode: no overview yet, device " + device + ": " + text);
			return;
		}
		MainTabActivity.DisplaySensorData(sensor, device, text, values);
	}
}
