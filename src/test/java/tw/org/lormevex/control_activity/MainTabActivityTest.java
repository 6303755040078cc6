/*
 * Tests the Wi-Fi overview's Main tab with one T/H/UV board and one CO2 board, reusing
 * WiFiControlActivityTest's helpers to connect and to wait. The overview has one row per board and
 * one tab per board. A row's view id is its device index, and the battery button of device d is
 * view 10 + d. Tapping a row starts that board's data, which fills both the row and the board's
 * own page.
 */
package tw.org.lormevex.control_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static tw.org.lormevex.control_activity.WiFiControlActivityTest.row;
import static tw.org.lormevex.control_activity.WiFiControlActivityTest.waitFor;

import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import tw.org.lormevex.AppHost;
import tw.org.lormevex.stubs.MorSensorBoard;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {
	/**
	 * The same two boards as in WiFiControlActivityTest, so the expected rows match its fixtures.
	 */
	private final MorSensorBoard thu = WiFiControlActivityTest.thuBoard(), co2 = WiFiControlActivityTest.co2Board();
	private final AppHost host = new AppHost();

	@After
	public void close() {
		// The overview is left and the server closed before the stub boards close.
		WiFiControlActivityTest.leave(host);
		thu.close();
		co2.close();
	}

	private String text(String id) {
		return ((TextView) host.view(id)).getText().toString();
	}

	private static String power(int device) {
		return MainTabActivity.tv_device_power_data.get(device).getText().toString();
	}

	/**
	 * Clicks the view with this id on the top activity: 0 and 1 are the device rows, 10 and 11
	 * their battery buttons.
	 */
	private void tap(int id) {
		host.top().findViewById(id).performClick();
	}

	@Test
	public void tabsAndRowsPerBoardAndStartFillsTheTHRowAndPage() {
		WiFiControlActivityTest.connect(host, WiFiControlActivityTest.freePort(), thu, co2);
		TabLayout tabs = (TabLayout) host.view("pager_tabs");
		// Three tabs: Main plus one per board, named by the last three bytes of the board's
		// address.
		assertEquals(3, tabs.getTabCount());
		assertEquals("33:44:02", tabs.getTabAt(2).getText().toString());
		assertTrue(host.screenText(), host.screenText().startsWith("Main\n33:44:01\n33:44:02\n33:44:01\n電池電量\n充電狀態\n"));
		assertEquals("T/H/UV", ((TextView) host.top().findViewById(0)).getText());
		assertEquals("CO2", ((TextView) host.top().findViewById(1)).getText());

		tap(0);
		// the page's UV comes with the next UV reply after the row is whole
		waitFor(host, () -> row(0).equals("Temp: 25.3\nHumi: 60.2\nUV: 3.25") && text("tv_uv").equals("3.2"));
		// The page rounds its values: 25.3 shows as "25", 60.2 as "60", and 3.25 as "3.2".
		assertEquals("25 60 3.2", text("tv_temp") + " " + text("tv_humi") + " " + text("tv_uv"));
		assertTrue(text("tv_date"), text("tv_date").matches("[A-Z]+DAY\n[A-Z][a-z]+ \\d+"));
		assertTrue(text("tv_time2"), text("tv_time2").matches("\\d\\d:\\d\\d"));

		thu.reading((byte) 0x80, 26.1f, 55f);
		waitFor(host, () -> text("tv_temp").equals("26"));
		// After two minutes of main-looper time the calibration for device 0 becomes 0.5, and the
		// row then shows 26.1 − 0.5 = 25.6.
		ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
		assertEquals(0.5f, MainTabActivity.temptureCalibration[0], 0);
		assertEquals(0f, MainTabActivity.temptureCalibration[1], 0);
		waitFor(host, () -> row(0).startsWith("Temp: 25.6\n"));
	}

	@Test
	public void startSendsOnceAndBatteryAsksForPowerAlsoWhileDataFlows() {
		WiFiControlActivityTest.connect(host, WiFiControlActivityTest.freePort(), thu, co2);
		// Battery of device 0: the level comes from the charging 80% board.
		tap(10);
		waitFor(host, () -> power(0).equals("電池電量: 80%\n充電中"));
		waitFor(host, () -> row(1).equals("CO2\n412"));
		// While the CO2 data flows the tap only clears a flag the reader thread may set again: tap as a user would
		for (int i = 0; i < 10 && !power(1).startsWith("電池電量: "); i++) {
			// Each try taps the battery button of device 1 and lets 300 ms pass, at most 10 tries.
			tap(11);
			host.pass(300);
		}
		assertEquals("電池電量: 55%\n未充電", power(1));

		tap(0);
		// The first tap shows "Start!" at once, before any reply arrives.
		assertEquals("Start!", row(0));
		waitFor(host, () -> row(0).startsWith("Temp: "));
		tap(0);
		// A second tap once data flows does not put the row back to "Start!".
		assertNotEquals("Start!", row(0));
	}
}
