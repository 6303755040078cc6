/*
 * Tests the Bluetooth LE board list, driven through AppHost against stub boards that advertise.
 * The list shows only boards with a plain MorSensor_ name, empties every 10 s of clock time, and
 * stops scanning when left. Tapping a listed board connects to it and opens its sensor screen.
 */
package tw.org.lormevex.control_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.org.lormevex.AppHost;
import tw.org.lormevex.morsensor_3.CO2ViewActivity_3;
import tw.org.lormevex.stubs.MorSensorBoard;

@RunWith(RobolectricTestRunner.class)
public class BLEListActivityTest {
	/**
	 * The 3.0 board with sensor byte 0x86, the only board the list should show; the second test
	 * expects it to open CO2ViewActivity_3.
	 */
	private final MorSensorBoard board = new MorSensorBoard("MorSensor_01", "00:11:22:33:44:01").version(3, 0).sensors((byte) 0x86);
	/**
	 * Near misses the filter must drop: a MorSensorX_ prefix, an unrelated name and a board with
	 * no name at all.
	 */
	private final MorSensorBoard[] others = {new MorSensorBoard("MorSensorX_1", "00:11:22:33:44:02"),
			new MorSensorBoard("Other_1", "00:11:22:33:44:03"), new MorSensorBoard(null, "00:11:22:33:44:04")};

	@After
	public void close() {
		// Each stub board is closed after each test, so none keeps advertising into the next test.
		board.close();
		for (MorSensorBoard b : others) b.close();
	}

	@Test
	public void listsOnlyMorSensorBoardsAndEmptiesEvery10s() {
		AppHost host = new AppHost();
		host.launch(null);
		host.click("imgbtn_BLE");
		board.advertise();
		for (MorSensorBoard b : others) b.advertise();
		host.settle();
		ListView list = (ListView) host.view("lvSelectDeviceList");
		// Of the four advertising boards only one row survives the filter, and its text is name,
		// newline, address.
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(host.screenText().contains("MorSensor_01\n00:11:22:33:44:01"));

		// After 10 s of clock time the list is emptied, and a board shows up again only when it
		// advertises again.
		host.pass(10000);
		assertEquals(0, list.getAdapter().getCount());
		board.advertise();
		host.settle();
		assertEquals(1, list.getAdapter().getCount());

		host.top().onBackPressed();
		host.settle();
		// Leaving the list must unregister the LE scan, so no scan callback is left on the shadow
		// adapter.
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void tappingABoardConnectsAndOpensItsSensorScreen() {
		AppHost host = new AppHost();
		host.launch(null);
		host.click("imgbtn_BLE");
		board.advertise();
		host.settle();
		host.clickText("MorSensor_01");
		// The 2 s pass gives the connection and the screen switch time to finish before the
		// checks.
		host.pass(2000);
		assertEquals(CO2ViewActivity_3.class, host.top().getClass());
		assertTrue(BLEControlActivity.mBLEControlActivity.findViewById(tw.org.lormevex.morsensor_2.R.id.tv_title) != null);
		// The first command the board receives is this 20-byte hex string.
		assertEquals("0300000000000000000000000000000000000000", board.commands().get(0));
		assertFalse(BLEControlActivity.power);
	}
}
