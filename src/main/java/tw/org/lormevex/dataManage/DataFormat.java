package tw.org.lormevex.dataManage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Channel data for the charts and the averaging screens: one list of recent samples per channel,
 * newest last, each Preference.getTotalDataNumberShowInChart() long once filled.
 */
public class DataFormat {

	/** Guards the channel lists while they are rebuilt or walked. */
	public static final Object synLockDataArray = new Object();
	/** Guards readers of the newest values (alcohol screens, ColorView). */
	public static final Object synLockXYZDataArray = new Object();

	private static ArrayList<ArrayList<Float>> dataArray = new ArrayList<ArrayList<Float>>();
	private static List<String> dataName = new ArrayList<String>(Arrays.asList("CH1"));

	public static ArrayList<ArrayList<Float>> getDataArray() {
		return dataArray;
	}

	public static int getChannelNumber() {
		return dataName.size();
	}

	public static List<String> getDataName() {
		return dataName;
	}

	/**
	 * Names the channels; their count is the channel number. With no names the channels stay as
	 * they are. Call it before the chart builds its lists.
	 */
	public static void initialize(String... names) {
		if (names.length > 0) {
			dataName = new ArrayList<String>(Arrays.asList(names));
		}
	}

	/**
	 * Appends one sample to each channel (values[i] to channel i) and drops the oldest beyond
	 * the chart length.
	 */
	public static void addData(float... values) {
		synchronized (synLockXYZDataArray) {
			synchronized (synLockDataArray) {
				for (int i = 0; i < values.length && i < getChannelNumber(); i++) {
					while (dataArray.size() <= i) {
						dataArray.add(new ArrayList<Float>());
					}
					ArrayList<Float> channel = dataArray.get(i);
					channel.add(values[i]);
					while (channel.size() > Preference.getTotalDataNumberShowInChart()) {
						channel.remove(0);
					}
				}
			}
		}
	}

	/** Largest sample of each channel; at least min + 1 so a flat line still has a range. */
	public static List<Float> getMaxOfDataArray() {
		List<Float> result = new ArrayList<Float>();
		synchronized (synLockDataArray) {
			for (int i = 0; i < dataArray.size(); i++) {
				float[] range = range(dataArray.get(i));
				result.add(Math.max(range[1], range[0] + 1));
			}
		}
		return result;
	}

	/** Smallest sample of each channel. */
	public static List<Float> getMinOfDataArray() {
		List<Float> result = new ArrayList<Float>();
		synchronized (synLockDataArray) {
			for (int i = 0; i < dataArray.size(); i++) {
				result.add(range(dataArray.get(i))[0]);
			}
		}
		return result;
	}

	private static float[] range(List<Float> channel) {
		if (channel.isEmpty()) return new float[] { 0, 0 };
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		for (Float value : channel) {
			min = Math.min(min, value);
			max = Math.max(max, value);
		}
		return new float[] { min, max };
	}
}
