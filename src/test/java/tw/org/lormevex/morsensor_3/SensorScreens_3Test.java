/*
 * Drives the 3.0 board's screens end to end through AppHost and a stub MorSensorBoard: microphone,
 * pressure, thermal camera, CO2, CO, IRD, USD, and the battery loops of these and two 3.1 screens.
 * Helpers set a sensor's readings and let time pass, join view texts, read the resource ids of
 * images, draw views into bitmaps, move the clock and wait on the IRD screen's own timer thread.
 * Much screen state is static, such as IRDViewActivity_3.chord, its players and the
 * IRIViewActivity_3 pixel array, so close() and single tests reset what would carry over.
 */
package tw.org.lormevex.morsensor_3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import tw.org.lormevex.AppHost;
import tw.org.lormevex.dataManage.DataTransform;
import tw.org.lormevex.morsensor.MorSensorCommandsDecode;
import tw.org.lormevex.morsensor_3_1.HCHOViewActivity;
import tw.org.lormevex.morsensor_3_1.MotionViewActivity;
import tw.org.lormevex.stubs.MorSensorBoard;
import tw.org.lormevex.stubs.MorSensorData;
import tw.org.lormevex.view.IRIView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SensorScreens_3Test {
	private final MorSensorBoard board = new MorSensorBoard("MorSensor_30", "00:11:22:33:44:30").version(3, 0).install();
	private final AppHost host = new AppHost();

	@After
	public void close() {
		host.close();
		board.close();
		IRDViewActivity_3.chord = false; // a phone starts each test in a new process
	}

	/** Starts the app from the board's NFC tag; the board reads {@code values} on {@code sensor}. */
	private void open(int sensor, float... values) {
		board.sensors((byte) sensor).reading((byte) sensor, values);
		host.launchByNfc(board.address());
		host.pass(2000);
	}

	/**
	 * Changes the board's reading and gives the app 400 ms to receive and show it.
	 */
	private void read(int sensor, float... values) {
		board.reading((byte) sensor, values);
		host.pass(400);
	}

	/**
	 * Joins the views' texts with single spaces, which is the form the asserts compare against.
	 */
	private String text(String... ids) {
		StringBuilder sb = new StringBuilder();
		for (String id : ids) sb.append(sb.length() > 0 ? " " : "").append(((TextView) host.view(id)).getText());
		return sb.toString();
	}

	/**
	 * Returns the resource id that Robolectric's drawable shadow records for an ImageView's
	 * drawable or, for other views, the background.
	 */
	private int image(String id) {
		View v = host.view(id);
		return shadowOf(v instanceof ImageView ? ((ImageView) v).getDrawable() : v.getBackground()).getCreatedFromResId();
	}

	private static Bitmap draw(View v) {
		// Both sides are at least 1 because Bitmap.createBitmap rejects a zero size, which a view
		// that has not been laid out would give.
		Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/** Sets the phone's clock forward to {@code hour}:00 of the next day. */
	private static void clock(int hour) {
		Calendar c = new GregorianCalendar();
		// Starts from the uptime clock, moves to the next day and sets only the hour, leaving
		// minutes and seconds as they were.
		c.setTimeInMillis(SystemClock.uptimeMillis());
		c.add(Calendar.DATE, 1);
		c.set(Calendar.HOUR_OF_DAY, hour);
		SystemClock.setCurrentTimeMillis(c.getTimeInMillis());
	}

	@Test
	@Config(instrumentedPackages = "tw.org.lormevex.morsensor_3") // the screen reads the clock that clock() sets
	public void micShowsDbHighestAndAverageTheSceneOfTheHourAndTheFaceOfTheLoudness() {
		clock(22); // night: sleeps below 45 dB, angry above 70
		board.battery(80, false);
		open(0xA4, 60f);
		// The first reading is current, highest and average at once; at 60 dB the night face is
		// the play GIF, between 45 and 70.
		assertEquals("60 60 60", text("tv_dB", "tv_db_Max", "tv_dB_Avg"));
		assertEquals(R.drawable.mic_scene_night, image("layout_bg"));
		WebView face = (WebView) host.view("wbv_mic_status");
		assertTrue(shadowOf(face).getLastLoadDataWithBaseURL().data.contains("mic_action_play.gif"));
		assertEquals("80 %", text("tv_bettery"));

		read(0xA4, 90f);
		int average = Integer.parseInt(text("tv_dB_Avg"));
		// The average only has to lie strictly between the two readings.
		assertTrue(text("tv_dB", "tv_db_Max") + " " + average, text("tv_dB", "tv_db_Max").equals("90 90") && average > 60 && average < 90);
		assertTrue(shadowOf(face).getLastLoadDataWithBaseURL().data.contains("mic_action_angry.gif"));
		// the chart's newest bar, at the right, reaches 90 of 120 dB
		View chart = ((ViewGroup) host.view("chart")).getChildAt(0);
		// The sampled pixel sits two thirds up the chart: 90 of 120 is 75 % and reaches it, while
		// 40 of 120 is 33 % and falls short, as the check after the next reading shows.
		assertTrue(Color.alpha(draw(chart).getPixel(chart.getWidth() - 3, chart.getHeight() / 3)) > 0);

		read(0xA4, 40f);
		assertEquals("40 90", text("tv_dB", "tv_db_Max"));
		// After 40 the average falls below its previous value, and below 45 at night the face
		// sleeps.
		assertTrue(Integer.parseInt(text("tv_dB_Avg")) < average);
		assertTrue(shadowOf(face).getLastLoadDataWithBaseURL().data.contains("mic_action_sleep.gif"));
		assertEquals(0, Color.alpha(draw(chart).getPixel(chart.getWidth() - 3, chart.getHeight() / 3)));
		// the screen stays open into the morning
		clock(6);
		read(0xA4, 40f);
		// The next reading switches the open screen to the day scene.
		assertEquals(R.drawable.mic_scene_day, image("layout_bg"));
	}

	@Test
	public void pressureShowsMmHgAndCelsiusTurnsTheNeedleAndSwitchesUnits() {
		// 760.5 mmHg and 25.37 °C: the pressure shows as sent, and the temperature is cut to one
		// decimal.
		open(0x88, 760.5f, 25.37f);
		assertEquals("760.5 mmHg 25.3 ℃", text("tv_pressure", "tv_temp"));
		// This board sets no battery and the battery frame is gone; the thermal test sets
		// battery(60, false) and sees it.
		assertEquals(View.GONE, host.view("Frame_power").getVisibility());
		read(0x88, 700.25f, 23.45f);
		assertEquals("700.25 mmHg 23.4 ℃", text("tv_pressure", "tv_temp"));
		// -166° at 200 mmHg, 333° more at 900 mmHg
		Animation needle = host.view("imgArrow").getAnimation();
		Transformation t = new Transformation();
		// The needle's angle at the animation's start is read from the matrix as atan2(skewY,
		// scaleX): (700.25 − 200) × 333 / 700 − 166 ≈ 71.98°.
		needle.initialize(10, 10, 10, 10);
		needle.getTransformation(needle.getStartTime() + 1, t);
		float[] m = new float[9];
		t.getMatrix().getValues(m);
		assertEquals((700.25 - 200) * 333 / 700 - 166, Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X])), 0.01);

		host.click("imgBt_pressure");
		host.click("imgBt_temperature");
		// 700.25 mmHg × 0.133322 = 93.359 kPa, cut to 93.35, and the shown 23.4 °C × 9/5 + 32 =
		// 74.12 °F, printed through float rounding as 74.119995.
		assertEquals("93.35 KPa 74.119995 ℉", text("tv_pressure", "tv_temp"));
	}

	@Test
	public void thermalCameraCapturesTwiceAndShowsSavesAndMeasuresThePicture() {
		// The public Pictures folder is created first so the saved Thermal_ file has somewhere to
		// go.
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		pictures.mkdirs();
		board.battery(60, false).iriTemperature(true);
		open(0xC8, 25f);
		assertEquals(View.VISIBLE, host.view("Frame_power").getVisibility());
		// One click captures a whole frame, and the pixels from MorSensorData.thermalPixels(true)
		// land in IRIViewActivity_3.piexls in order.
		host.click("imgbtnStatus");
		int[] sent = MorSensorData.thermalPixels(true);
		for (int i = 0; i < sent.length; i++) assertEquals(sent[i], IRIViewActivity_3.piexls[i]);
		assertEquals(View.INVISIBLE, host.view("tv_progress").getVisibility());
		// Once the frame is complete, the progress text reads 100% and is hidden.
		assertEquals("  100%", text("tv_progress"));
		ViewGroup thermal = (ViewGroup) host.view("layout_thermal");
		draw(thermal.getChildAt(0));
		// the hottest spot of the picture, around column 56 row 24, is red
		assertEquals(Color.RED, IRIView.bitmap.getPixel((int) (56.5f * IRIView.pixel), (int) (24.5f * IRIView.pixel)));
		assertTrue(java.util.Arrays.stream(pictures.list()).anyMatch(name -> name.startsWith("Thermal_")));
		// raw 8816 and 8000 through the camera-temperature curve of 25 °C
		assertEquals("°C\n43.0 21.5", text("tv_max", "tv_min"));

		// A second capture with 33 °C moves both values up: 43.0 to 49.8 and 21.5 to 27.6.
		board.reading((byte) 0xC8, 33f);
		host.click("imgbtnStatus");
		draw(thermal.getChildAt(0));
		assertEquals("°C\n49.8 27.6", text("tv_max", "tv_min"));
	}

	@Test
	public void thermalPacketsCountInTensAndUnitsAndALostPacketLeavesZeros() {
		// The packet counters are static, so they are zeroed first; the 0xF1 packet ends in 0 and
		// 13, and 13 data packets numbered 0 to 12 follow.
		Robolectric.buildActivity(IRIViewActivity_3.class).setup();
		IRIViewActivity_3.count = IRIViewActivity_3.count2 = 0;
		IRIViewActivity_3.DisplayPicture(new byte[] {(byte) 0xF1, (byte) 0xC8, 0, 13});
		for (int k = 0; k < 13; k++) {
			if (k == 5 || k == 11) continue;
			byte[] p = new byte[20];
			p[0] = (byte) 0xF2;
			p[1] = (byte) 0xC8;
			// The packet number is split into tens and units, so packet 12 is sent as 1 and 2.
			p[2] = (byte) (k / 10);
			p[3] = (byte) (k % 10);
			// Eight pixels per packet, one every two bytes from byte 5, each set to its index 8k +
			// i: packet 3 carries 24 to 31, and the largest value, 103, fits in a byte.
			for (int i = 0; i < 8; i++) p[5 + 2 * i] = (byte) (8 * k + i);
			MorSensorCommandsDecode.INSTANCE.decode(p, "");
		}
		// packets 5 and 11 are lost: their pixels are 0, and the last packet still ends the frame
		for (int i = 0; i < 104; i++) assertEquals(i / 8 == 5 || i / 8 == 11 ? 0 : i, IRIViewActivity_3.piexls[i]);
		// One child in the thermal layout shows the frame was drawn after the last packet.
		assertEquals(1, IRIViewActivity_3.layout_thermal.getChildCount());
	}

	@Test
	public void co2StartsWithOneReadingGoesOnContinuouslyAndStopsOnStop() {
		open(0x86, 412.37f);
		// Until the status button is pressed the screen shows --; the first press shows one
		// reading, cut to 412.3.
		assertEquals("--", text("tv_CO2"));
		host.click("imgbtn_status");
		assertEquals("412.3", text("tv_CO2"));
		// 412 lights level 2 of the bar and 2600 lights level 6.
		assertEquals(R.drawable.co2_level_2, image("img_bar"));
		read(0x86, 2600f);
		assertEquals("2600.0", text("tv_CO2"));
		assertEquals(R.drawable.co2_level_6, image("img_bar"));
		host.click("imgbtn_status");
		read(0x86, 300f);
		// After the second press the 300 reading is not shown.
		assertEquals("2600.0", text("tv_CO2"));
		// Keeps the first three bytes, in hex, of each command for sensor 86 that starts with F3,
		// 21 or 22.
		List<String> sent = board.commands().stream().map(c -> c.substring(0, 6))
				.filter(c -> c.matches("(F3|21|22)86..")).collect(Collectors.toList());
		// In order: one F3 command, one 21 command, then the 22 command three times.
		assertEquals(List.of("F38600", "218601", "228600", "228600", "228600"), sent);
	}

	@Test
	public void coReadsOnceForEachStartWithTwoDecimalsNegativesAsZeroAndTheLightOfItsBand() {
		// The board reports −3.5 and no battery, and the battery frame is gone.
		open(0x84, -3.5f);
		assertEquals(View.GONE, host.view("Frame_poewr").getVisibility());
		host.click("imgbtnStart");
		// A negative reading shows as 0.0 with the green light.
		assertEquals("0.0", text("tv_CO"));
		assertEquals(R.drawable.co_green_light, image("img_light"));
		read(0x84, 150.678f);
		// A new reading is not shown until the next press.
		assertEquals("0.0", text("tv_CO"));
		host.click("imgbtnStart");
		// 150.678 cut to two decimals is 150.67, and it lights orange.
		assertEquals("150.67", text("tv_CO"));
		assertEquals(R.drawable.co_orange_light, image("img_light"));
	}

	/** Lets the screen's timer, a thread of its own, tick until the condition holds. */
	private void until(BooleanSupplier condition) throws InterruptedException {
		// Up to 100 rounds of a 50 ms real sleep plus 50 ms of looper time, about 5 s, so the
		// screen's thread can tick; the assert after the loop fails the test on timeout.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			host.pass(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	private DataSource sound(int raw) {
		// Builds the android.resource URI of a raw sound to compare with the data source a player
		// was given.
		return DataSource.toDataSource("android.resource://" + host.top().getPackageName() + "/" + raw);
	}

	private boolean plays(MediaPlayer player, int raw) {
		// A player counts only while it is playing and its data source is that resource.
		return player.isPlaying() && shadowOf(player).getDataSource().equals(sound(raw));
	}

	@Test
	public void irdLightsTheKeyOfEachReadingPlaysItsNoteAndChordAndTheModesPlayTheirLoops() throws Exception {
		open(0xC4, 2300f);
		// At 2300 with chord on, key 01 lights, scale_40_c and chord_1_ceg play, and the chord
		// image changes.
		host.click("imgB_chord");
		until(() -> IRDViewActivity_3.mpChord.isPlaying());
		assertEquals(View.VISIBLE, host.view("img_key01").getVisibility());
		assertTrue(plays(IRDViewActivity_3.mpScale, R.raw.scale_40_c) && plays(IRDViewActivity_3.mpChord, R.raw.chord_1_ceg));
		assertEquals(R.drawable.irds_chord_01, image("img_chord2"));

		// 900 moves to key 10, turns key 01 off and plays scale_56_e and chord_3_egb.
		board.reading((byte) 0xC4, 900f);
		until(() -> host.view("img_key10").getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, host.view("img_key01").getVisibility());
		assertTrue(plays(IRDViewActivity_3.mpScale, R.raw.scale_56_e) && plays(IRDViewActivity_3.mpChord, R.raw.chord_3_egb));

		// Waltz and music 1 each start a looping player and change their buttons' images.
		host.click("btn_rhythm_waltz");
		until(() -> IRDViewActivity_3.mpRhythm.isPlaying());
		host.click("btn_music_1");
		until(() -> IRDViewActivity_3.mpBackground.isPlaying());
		assertTrue(plays(IRDViewActivity_3.mpRhythm, R.raw.rhythm_34_darcy) && IRDViewActivity_3.mpRhythm.isLooping());
		assertTrue(plays(IRDViewActivity_3.mpBackground, R.raw.walk_in_the_park) && IRDViewActivity_3.mpBackground.isLooping());
		assertEquals(R.drawable.irds_rh_02, image("img_rhythm2"));
		assertEquals(R.drawable.irds_music_01, image("img_music2"));
	}

	@Test
	public void irdPlaysTheChordAgainAfterASilenceStartsARhythmChosenAsTheKeyChangesAndReleasesItsPlayers() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Collects every MediaPlayer the screen creates so the end of the test can check that each
		// one reached END.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		open(0xC4, 2300f);
		host.click("imgB_chord");
		until(() -> plays(IRDViewActivity_3.mpChord, R.raw.chord_1_ceg));
		board.reading((byte) 0xC4, 500f);
		// At 500 the chord stops, and returning to 2300 plays it again.
		until(() -> !IRDViewActivity_3.mpChord.isPlaying());
		board.reading((byte) 0xC4, 2300f);
		until(() -> plays(IRDViewActivity_3.mpChord, R.raw.chord_1_ceg));

		// the rhythm is chosen, and the hand moves, before the next tick
		board.reading((byte) 0xC4, 900f);
		// Voltage is a static field of the screen; setting it makes the click see 900 at once.
		IRDViewActivity_3.Voltage = 900;
		host.click("btn_rhythm_waltz");
		until(() -> plays(IRDViewActivity_3.mpChord, R.raw.chord_3_egb) && plays(IRDViewActivity_3.mpRhythm, R.raw.rhythm_34_darcy));
		// Closing the host ends the screen, which releases each player collected above.
		host.close();
		assertTrue(players.stream().allMatch(p -> p.getState() == ShadowMediaPlayer.State.END));
	}

	@Test
	public void theBatteryLoopsOfTheScreensEndWithTheScreens() {
		// Each screen is built and destroyed before the battery percentage is raised, so a loop
		// still running would write the new value into the dead screen's TextView.
		for (Class<? extends Activity> screen : List.of(CO2ViewActivity_3.class, COViewActivity_3.class, USDViewActivity_3.class,
				PressureActivity_3.class, IRDViewActivity_3.class, IRIViewActivity_3.class, HCHOViewActivity.class, MotionViewActivity.class)) {
			ActivityController<? extends Activity> c = Robolectric.buildActivity(screen).setup();
			TextView battery = c.get().findViewById(R.id.tv_bettery);
			c.pause().stop().destroy();
			DataTransform.PowerPercentage++;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); // the motion screen's loop runs every 30 s
			assertNotEquals(screen.getSimpleName(), (int) DataTransform.PowerPercentage + " %", battery.getText().toString());
		}
	}

	@Test
	public void usdShowsCentimetresAndSaveFillsFiveSlotsThenOverwritesTheFirst() {
		open(0xC6, 1000f);
		assertEquals("17", text("tv_distance")); // 1000 µs / 58 = 17.2 cm
		host.click("btn_save");
		// 2900 / 58 = 50 cm; the first save stored 17, and four more fill slots 2 to 5 with 50.
		read(0xC6, 2900f);
		for (int i = 0; i < 4; i++) host.click("btn_save");
		assertEquals("17 50 50 50 50", text("tv_test_data_1", "tv_test_data_2", "tv_test_data_3", "tv_test_data_4", "tv_test_data_5"));
		read(0xC6, 5800f);
		host.click("btn_save");
		// 5800 / 58 = 100. A sixth save writes slot 1 again, whose name field shows its label for
		// slot 1, while slot 2 keeps 50.
		assertEquals("100 100 測量值1 50", text("tv_distance", "tv_test_data_1", "ed_test_name_1", "tv_test_data_2"));
	}
}
