package tw.org.lormevex.dataManage;

/**
 * Chart settings.
 */
public class Preference {

	/** Index of the redraw rate (frames per second) in getParameterValue. */
	public static final int PARAMETER_REFRESH_RATE = 0;

	private static int[] parameterValue = { 20 };
	private static int totalDataNumberShowInChart = 100;

	/** Samples kept per channel and drawn across the chart. */
	public static int getTotalDataNumberShowInChart() {
		return totalDataNumberShowInChart;
	}

	public static int getParameterValue(int index) {
		return parameterValue[index];
	}
}
