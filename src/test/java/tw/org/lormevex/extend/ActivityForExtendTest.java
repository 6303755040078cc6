/*
 * Checks that back on the screen an NFC launch opens asks first: cancelling the dialog keeps
 * CO2ViewActivity_3 on top, and confirming returns to MainChoseActivity after the board has
 * received the command that the decode test's stop request also sends for sensor 0x86.
 */
package tw.org.lormevex.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.org.lormevex.AppHost;
import tw.org.lormevex.control_activity.MainChoseActivity;
import tw.org.lormevex.morsensor_3.CO2ViewActivity_3;
import tw.org.lormevex.stubs.MorSensorBoard;

@RunWith(RobolectricTestRunner.class)
public class ActivityForExtendTest {
	/**
	 * A stub board on firmware 3.0 that lists only sensor 0x86, so the launch opens the CO2
	 * screen. JUnit builds a new instance for each test, so each test gets its own installed
	 * board, and close() releases it.
	 */
	private final MorSensorBoard board = new MorSensorBoard("MorSensor_07", "00:11:22:33:44:07").version(3, 0).sensors((byte) 0x86).install();

	@After
	public void close() {
		board.close();
	}

	@Test
	public void backAsksBeforeStoppingTheSensorAndReturningToTheChooser() {
		AppHost host = new AppHost();
		host.launchByNfc("00:11:22:33:44:07");
		host.pass(2000);
		host.back();
		host.dialogButton("取消");
		assertEquals(CO2ViewActivity_3.class, host.top().getClass());

		host.back();
		host.dialogButton("確認");
		host.pass(1000);
		assertEquals(MainChoseActivity.class, host.top().getClass());
		assertTrue(board.commands().contains("2286000000000000000000000000000000000000"));
	}
}
