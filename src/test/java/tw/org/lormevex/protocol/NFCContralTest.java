/*
 * Checks that an NFC launch with a board's address connects straight to that board. The board is
 * installed but never advertised, so no scan list is involved. The test expects the address to be
 * stored in NFCContral.MACaddrs and the CO2 screen for sensor 0x86 to be on top.
 */
package tw.org.lormevex.protocol;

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
public class NFCContralTest {
	private final MorSensorBoard board = new MorSensorBoard("MorSensor_07", "00:11:22:33:44:07").version(3, 0).sensors((byte) 0x86).install();

	@After
	public void close() {
		board.close();
	}

	@Test
	public void tagConnectsToItsBoardWithoutTheList() {
		AppHost host = new AppHost();
		host.launchByNfc("00:11:22:33:44:07");
		host.pass(2000);
		assertEquals("00:11:22:33:44:07", NFCContral.MACaddrs);
		assertEquals(CO2ViewActivity_3.class, host.top().getClass());
		// The chooser screen is expected to be finishing once the sensor screen has opened.
		assertTrue(MainChoseActivity.mMainChoseActivity.isFinishing());
	}
}
