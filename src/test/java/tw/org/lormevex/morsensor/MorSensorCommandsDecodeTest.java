/*
 * Checks how MorSensorCommandsDecode reacts to a board. The firmware version and the sensor list
 * reported at connection choose the screen, set the battery, thermal-camera and temperature flags,
 * and send start commands. A stop request sent through the decoder reaches the board as the stop
 * command. The generation number picks the screen class for each sensor id. The decoder is a
 * singleton and its flags are static, so every value asserted here is shared state the launch has
 * written.
 */
package tw.org.lormevex.morsensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.org.lormevex.AppHost;
import tw.org.lormevex.control_activity.BLEControlActivity;
import tw.org.lormevex.dataManage.DataTransform;
import tw.org.lormevex.dataManage.MorSensorParameter;
import tw.org.lormevex.morsensor_2.AlcoholViewActivity;
import tw.org.lormevex.morsensor_2.MicTestViewActivity;
import tw.org.lormevex.morsensor_2.PlotterViewActivity;
import tw.org.lormevex.morsensor_2.THUViewActivity;
import tw.org.lormevex.morsensor_2_1.AlcoholViewActivity_2_1;
import tw.org.lormevex.morsensor_2_1.THUViewActivity_2_1;
import tw.org.lormevex.morsensor_3.MicViewActivity_3;
import tw.org.lormevex.stubs.MorSensorBoard;

@RunWith(RobolectricTestRunner.class)
public class MorSensorCommandsDecodeTest {
	private final MorSensorBoard board = new MorSensorBoard("MorSensor_05", "00:11:22:33:44:05").install();

	@After
	public void close() {
		board.close();
	}

	@Test
	public void firmwareFlagsAndSensorListDecideBatteryCameraTemperatureAndTheStartedData() {
		// Firmware 2.1, a battery at 55 % and charging, and three sensors; the asserts below check
		// start commands only for 0x80 and 0xC0.
		board.version(2, 1).battery(55, true).iriTemperature(true).sensors((byte) 0x80, (byte) 0xC0, (byte) 0xC8);
		AppHost host = new AppHost();
		host.launchByNfc("00:11:22:33:44:05");
		host.pass(3000);
		assertEquals(THUViewActivity_2_1.class, host.top().getClass());
		assertTrue(BLEControlActivity.power);
		assertTrue(MorSensorParameter.iriTemperatureVersion);
		assertEquals(55, DataTransform.PowerPercentage, 0);
		assertTrue(DataTransform.PowerChargingStatus);
		// sensorIDTemp holds 0x80 as a signed byte, which is -128.
		assertEquals(-128, MorSensorParameterKt.sensorIDTemp);
		assertTrue(MorSensorParameter.sensorTempture[0]);
		assertTrue(board.commands().contains("2180010000000000000000000000000000000000"));
		assertTrue(board.commands().contains("21C0010000000000000000000000000000000000"));
	}

	@Test
	public void stopTransmissionSendsTheStopCommand() {
		board.version(3, 0).sensors((byte) 0x86);
		AppHost host = new AppHost();
		host.launchByNfc("00:11:22:33:44:05");
		host.pass(2000);
		// The request goes straight through the decoder's singleton once the screen is up;
		// pass(100) lets the stub board record it before the last command is read.
		SendMorSensorCommandsKt.INSTANCE.sendMorSensorCommands(SendMorSensorCommandsKt.SEND_MORSENSOR_BLE_STOP_TRANSMISSION, (byte) 0x86);
		host.pass(100);
		assertEquals("2286000000000000000000000000000000000000", board.commands().get(board.commands().size() - 1));
	}

	@Test
	public void screenFollowsTheBoardGeneration() {
		MorSensorCommandsDecode d = MorSensorCommandsDecode.INSTANCE;
		// The generation is state on the singleton, so each setGeneration changes every later
		// screenOf answer. The ids are signed bytes: -64 is 0xC0, -94 is 0xA2 and -92 is 0xA4.
		d.setGeneration(20);
		assertEquals(THUViewActivity.class, d.screenOf((byte) -64));
		assertEquals(AlcoholViewActivity.class, d.screenOf((byte) -94));
		assertEquals(MicTestViewActivity.class, d.screenOf((byte) -92));
		d.setGeneration(21);
		// At 21 only 0xA2 moves to a 2.1 screen; 0xA4 keeps the 2.0 microphone test screen.
		assertEquals(AlcoholViewActivity_2_1.class, d.screenOf((byte) -94));
		assertEquals(MicTestViewActivity.class, d.screenOf((byte) -92));
		d.setGeneration(30);
		// -128 is 0x80 and -88 is 0xA8; at 30 the microphone id gets MicViewActivity_3.
		assertEquals(THUViewActivity_2_1.class, d.screenOf((byte) -128));
		assertEquals(MicViewActivity_3.class, d.screenOf((byte) -92));
		assertEquals(PlotterViewActivity.class, d.screenOf((byte) -88));
	}
}
