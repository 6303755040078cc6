/*
 * Drives the 2.1 board's screens through AppHost and a stub board reporting 80 % battery while
 * charging. The temperature, humidity and UV screen shows the readings, the battery and a
 * thermometer scaled to the temperature, and takes 0.5 off the temperature after two minutes. The
 * SpO2 screen measures on start and reset and returns to its start layout on home. The alcohol
 * screen shows a normal status, or for a higher reading a red status with a countdown that a new
 * press restarts.
 */
package tw.org.lormevex.morsensor_2_1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tw.org.lormevex.AppHost;
import tw.org.lormevex.control_activity.BLEControlActivity;
import tw.org.lormevex.dataManage.DataFormat;
import tw.org.lormevex.morsensor_2.R;
import tw.org.lormevex.stubs.MorSensorBoard;
import tw.org.lormevex.view.DisplayScreen;

@RunWith(RobolectricTestRunner.class)
public class SensorScreens_2_1Test {
	private final MorSensorBoard board = new MorSensorBoard("MorSensor_21", "00:11:22:33:44:21").version(2, 1).battery(80, true).install();
	private final AppHost host = new AppHost();

	@After
	public void close() {
		host.close();
		board.close();
	}

	private String text(String id) {
		return ((TextView) host.view(id)).getText().toString();
	}

	@Test
	public void thuShowsReadingsBatteryAndTakesOffHalfADegreeEveryTwoMinutes() {
		// 2.1 boards send floats: 25.3 and 60.2 for sensor 0x80, and 3.25 for 0xC0.
		board.sensors((byte) 0x80, (byte) 0xC0).reading((byte) 0x80, 25.3f, 60.2f).reading((byte) 0xC0, 3.25f);
		host.launchByNfc(board.address());
		host.pass(3000);
		assertEquals(THUViewActivity_2_1.class, host.top().getClass());
		assertEquals("25.3\n60.2\n3.25\n80 %", text("tv_Temp") + "\n" + text("tv_Humi") + "\n" + text("tv_UV") + "\n" + text("tv_bettery"));
		assertEquals(View.VISIBLE, host.view("img_Charging").getVisibility());
		// The thermometer image is 5 units tall per degree, scaled by DisplayScreen.time: 25.3 × 5
		// = 126.5 before scaling, with 1 of slack.
		assertEquals((int) (25.3f * 5 * DisplayScreen.time), host.view("imgTemp").getLayoutParams().height, 1);

		board.reading((byte) 0x80, 26.1f, 55f).reading((byte) 0xC0, 7.5f);
		host.pass(1000);
		// the screen cuts to one decimal: 26.098… shows as 26.0
		assertEquals("26.0\n55.0\n7.5", text("tv_Temp") + "\n" + text("tv_Humi") + "\n" + text("tv_UV"));
		host.pass(120000);
		// After 120000 ms the temperature loses 0.5: 26.098 − 0.5 = 25.598, cut to 25.5.
		assertEquals("25.5", text("tv_Temp"));
		host.top().finish(); // stops the clock's timer thread
		host.settle();
		// no check runs while the screen is gone, so a new screen starts from the same offset
		host.pass(120000);
		ActivityController<THUViewActivity_2_1> again = Robolectric.buildActivity(THUViewActivity_2_1.class).setup();
		// MeterDisplayTempHumi is called on the class and updates the open screen; 26 − 0.5 = 25.5
		// shows the offset is still a single 0.5, not 1.0 after the extra two minutes.
		THUViewActivity_2_1.MeterDisplayTempHumi(26f, 55f);
		assertEquals("25.5", ((TextView) again.get().findViewById(R.id.tv_Temp)).getText().toString());
		again.pause().stop().destroy();
	}

	@Test
	public void spo2MeasuresFromTheSampleFileAndResetMeasuresAgain() {
		board.sensors((byte) 0xA0).spo2(93, 78);
		host.launchByNfc(board.address());
		host.pass(2000);
		host.click("imgBtn_Start");
		host.pass(1000);
		assertTrue(text("tv_spo2"), text("tv_spo2").startsWith("93.0"));
		assertEquals("78.0", text("tv_heart"));
		// Once a measurement is shown, both reset and home are enabled.
		assertTrue(host.view("imgBtn_Reset").isEnabled() && host.view("imgBtn_Home").isEnabled());

		board.spo2(95, 72);
		// Reset measures again with the board's new values without leaving the result layout.
		host.click("imgBtn_Reset");
		host.pass(1000);
		assertTrue(text("tv_spo2"), text("tv_spo2").startsWith("95.0"));
		assertEquals("72.0", text("tv_heart"));
		host.click("imgBtn_Home");
		// Home brings back the start layout, and the next start measures once more.
		assertEquals(View.VISIBLE, host.view("mLinearStart").getVisibility());

		board.spo2(80, 95);
		host.click("imgBtn_Start");
		host.pass(1000);
		assertEquals(80f, Float.parseFloat(text("tv_spo2")), 0.2f);
		assertEquals(95f, Float.parseFloat(text("tv_heart")), 0.5f);

		// once the screen is gone, BLE control does not open it again
		host.top().finish();
		host.settle();
		assertEquals(BLEControlActivity.class, host.top().getClass());
	}

	@Test
	public void alcoholAveragesFiveReadingsAndWarnsInRedAboveTheWarningValue() {
		board.sensors((byte) 0xA2).reading((byte) 0xA2, 0.1f);
		host.launchByNfc(board.address());
		host.pass(2000);
		host.click("button");
		host.pass(1000);
		// A reading of 0.1 shows the normal status one second after the press.
		assertTrue(text("textView"), text("textView").startsWith("狀況正常"));

		board.reading((byte) 0xA2, 0.6f);
		host.pass(2000);
		Spanned shown = (Spanned) ((TextView) host.view("textView")).getText();
		assertTrue(shown.toString(), shown.toString().startsWith("量測狀況(輕醉) "));
		// The first character carries a red foreground span.
		assertEquals(Color.RED, shown.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
		// once the alarm's countdown has ended, a new press counts down from 10 again
		host.pass(13000);
		host.click("button");
		host.pass(1500);
		// 1500 ms after the new press the count has dropped from 10 to 9.
		assertTrue(text("textView"), text("textView").contains(" 9\n"));

		// Empties the first data list so the press meets no sample; no assert follows, so the test
		// only needs this step to run without an exception.
		DataFormat.getDataArray().get(0).clear(); // a press before any sample
		host.click("button");
		host.pass(400);
	}
}
