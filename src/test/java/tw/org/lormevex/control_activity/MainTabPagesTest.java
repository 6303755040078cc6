/*
 * Tests the per-board pages of the Wi-Fi overview, one board type at a time, with up to three stub
 * boards connected over the Wi-Fi list. Each test connects version 3.0 boards made by board(),
 * taps a device row to start it, and then reads the page texts, images and counters. It also
 * checks which requests the board received, counted by their hex prefix. After each test the
 * overview is left and the boards closed.
 */
package tw.org.lormevex.control_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tw.org.lormevex.AppHost;
import tw.org.lormevex.dataManage.DataTransform;
import tw.org.lormevex.morsensor_2.R;
import tw.org.lormevex.stubs.MorSensorBoard;
import tw.org.lormevex.stubs.MorSensorData;
import tw.org.lormevex.view.MyGLRenderer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // list rows measured as on a phone: three boards fit
public class MainTabPagesTest {
	/**
	 * Every board made by board() is kept here so close() can shut it after the test.
	 */
	private final List<MorSensorBoard> boards = new ArrayList<>();
	private final AppHost host = new AppHost();

	@After
	public void close() {
		leave(host);
		for (MorSensorBoard b : boards) b.close();
	}

	/** As a user: the boards over the Wi-Fi list, set up by BLE, served by the app's TCP server. */
	public static void connect(AppHost host, MorSensorBoard... boards) {
		WiFiControlActivityTest.connect(host, WiFiControlActivityTest.freePort(), boards);
	}

	public static void leave(AppHost host) {
		WiFiControlActivityTest.leave(host);
	}

	/** Board n (1..3) of version 3.0 with that one sensor. */
	private MorSensorBoard board(int n, int sensor, float... values) {
		// Each board has a half-full battery that is not charging, lists only the one sensor and
		// holds the given reading for it.
		MorSensorBoard b = new MorSensorBoard("MorSensor_0" + n, "00:11:22:33:44:0" + n).version(3, 0).battery(50, false)
				.sensors((byte) sensor).reading((byte) sensor, values);
		boards.add(b);
		return b;
	}

	/** The texts of the page of device d (tab d + 1). */
	private static String page(int d) {
		// Views index 0 is the Main tab, so device d's page is at d + 1.
		return AppHost.texts(MainTabActivity.views.get(d + 1));
	}

	private static View find(int d, int id) {
		return MainTabActivity.views.get(d + 1).findViewById(id);
	}

	/**
	 * Returns the resource id the image view's drawable was created from, so tests compare against
	 * R.drawable values.
	 */
	private static int image(int d, int id) {
		return shadowOf(((ImageView) find(d, id)).getDrawable()).getCreatedFromResId();
	}

	private void start(int d) {
		// Clicks device d's row on the Main tab, which is view id d, to start that board.
		host.top().findViewById(d).performClick();
	}

	@Test
	public void valuePagesFillAfterStartAndKeepFilling() {
		MorSensorBoard pressure = board(1, 0x88, 760.2f, 25.4f), pm = board(2, 0x8C, 12f), motion = board(3, 0xD0, 1.5f, -2.5f, 3f, 0.01f, -0.02f, 0.98f, 0.2f, -0.3f, 0.4f);
		connect(host, pressure, pm, motion);
		for (int d = 0; d < 3; d++) start(d);
		WiFiControlActivityTest.waitFor(host, () -> page(0).contains("760.2\nTemp (°C)\n25.4\n") && page(1).contains("\n12\n")
				&& page(2).contains("1.5\nY\n-2.5\nZ\n3.0\nAcc\nX\n0.01\nY\n-0.02\nZ\n0.98\nMag\nX\n0.2\nY\n-0.3\nZ\n0.4"));
		assertEquals(R.drawable.pm2_5_level01, image(1, R.id.im_level));
		assertEquals(R.drawable.pm2_5_good, image(1, R.id.im_status));
		// The PM board was asked for its data at least once.
		assertTrue(count(pm, "A38C0012") > 0);
		ViewGroup pager = (ViewGroup) host.view("viewpager");
		// No page view is added to the pager twice: the distinct count equals the child count.
		assertEquals(pager.getChildCount(), IntStream.range(0, pager.getChildCount()).mapToObj(pager::getChildAt).distinct().count());

		pressure.reading((byte) 0x88, 761.5f, 26.1f);
		pm.reading((byte) 0x8C, 60f);
		motion.reading((byte) 0xD0, 10.1f, 0, 0, 0.5f, 0, 0.5f, 0, 0, 0);
		WiFiControlActivityTest.waitFor(host, () -> page(0).contains("761.5\nTemp (°C)\n26.1\n") && page(1).contains("\n60\n")
				&& page(2).contains("10.1\nY\n0.0"));
		// PM 12 showed level01 and good; PM 60 moves the images to level04 and very_bad.
		assertEquals(R.drawable.pm2_5_level04, image(1, R.id.im_level));
		assertEquals(R.drawable.pm2_5_very_bad, image(1, R.id.im_status));
	}

	private static long count(MorSensorBoard b, String request) {
		// Counts the board's Wi-Fi requests that start with the given hex prefix.
		return b.wifiRequests().stream().filter(r -> r.startsWith(request)).count();
	}

	@Test
	public void spo2StartReadsTheSampleFileThenShowsTheResultAndResetReadsItAgain() {
		// Two SpO2 boards with different results, so each page must show only its own board's
		// values.
		MorSensorBoard spo2 = board(1, 0xA0).spo2(97, 75);
		connect(host, spo2, board(2, 0xA0).spo2(88, 60));
		start(0);
		start(1);
		WiFiControlActivityTest.waitFor(host, () -> page(0).contains("SpO2 (%)\n97.0\nHR (bpm)\n75.0\n")
				&& page(1).contains("SpO2 (%)\n88.0\nHR (bpm)\n60.0\n"));
		// One file request, then three packet reads: 4096 bytes at 1408 per packet need 3 packets.
		assertEquals(1, count(spo2, "A1A0"));
		assertEquals(3, count(spo2, "A2A00584"));
		// The SpO2 flag of device 0 is cleared once its file is complete.
		assertEquals(false, WiFiControlActivity.spo2Count[0]);
		assertEquals(View.GONE, find(0, R.id.tv_testing).getVisibility());
		assertEquals(View.VISIBLE, find(0, R.id.imgSpo2Start).getVisibility());

		spo2.spo2(92, 110);
		find(0, R.id.imgSpo2Start).performClick();
		// A new test hides the old values and shows only the labels and Testing... until the file
		// arrives again.
		assertEquals("SpO2 (%)\nHR (bpm)\nTesting...\n", page(0));
		WiFiControlActivityTest.waitFor(host, () -> page(0).contains("92.0\nHR (bpm)\n110.0\n"));
		// The reset reads the three packets again, for six in all.
		assertEquals(6, count(spo2, "A2A00584"));
		assertEquals(View.VISIBLE, find(0, R.id.imgSpo2Start).getVisibility());
	}

	@Test
	public void uvBoardPageShowsTheDate() {
		connect(host, board(1, 0xC0, 3.25f));
		start(0);
		WiFiControlActivityTest.waitFor(host, () -> page(0).matches("(?s)[A-Z]+DAY\n.*"));
	}

	@Test
	public void cameraStartReadsTheFrameAndShowsItWithMaxAndMin() {
		MorSensorBoard camera = board(1, 0xC8, 24f).iriTemperature(true);
		// the camera flag stays the camera board's; the second camera's button is its own
		connect(host, camera, board(2, 0x86, 500f), board(3, 0xC8, 24f).iriTemperature(true));
		FrameLayout frame = (FrameLayout) find(0, R.id.layout_thermal);
		for (float cameraTemp : new float[] {24f, 31f}) {
			camera.reading((byte) 0xC8, cameraTemp);
			find(0, R.id.imgIriStart).performClick();
			// The start button stays disabled while the frame is read.
			assertEquals(false, find(0, R.id.imgIriStart).isEnabled());
			WiFiControlActivityTest.waitFor(host, () -> frame.getChildCount() == 1);
			// The frame counter returns to 0 and the progress text hides once the frame is whole.
			assertEquals(0, WiFiControlActivity.iriCount[0]);
			assertEquals(View.INVISIBLE, find(0, R.id.tvProgress).getVisibility());
			assertEquals(true, find(0, R.id.imgIriStart).isEnabled());
			int[] pixels = MorSensorData.thermalPixels(true);
			// The decoded pixels match the stub's thermal frame pixel by pixel.
			for (int i = 0; i < pixels.length; i++) assertEquals(pixels[i], DataTransform.iriPixels[0][i], 0);
			// The frame's view is drawn once into a 330×248 bitmap before its max and min texts
			// are read.
			frame.getChildAt(0).draw(new Canvas(Bitmap.createBitmap(330, 248, Bitmap.Config.ARGB_8888)));
			assertEquals(cameraTemp == 24f ? "43.0 21.5" : "48.4 26.9",
					((TextView) find(0, R.id.tv_max)).getText() + " " + ((TextView) find(0, R.id.tv_min)).getText());
		}
		// Two rounds give two 81C8 and two A1C8 requests and 14 packet reads: a 9600-byte frame at
		// 1408 per packet takes 7.
		assertEquals(2, count(camera, "81C8"));
		assertEquals(2, count(camera, "A1C8"));
		assertEquals(14, count(camera, "A2C80584"));
	}

	@Test
	public void rotationPageInitSwitchesTheRendererAndDevelopmentPagesShowTheirImage() {
		connect(host, board(1, 0xA8), board(2, 0xEE), board(3, 0x50));
		// Device 2 (sensor byte 0x50) has a GLSurfaceView page.
		assertEquals(GLSurfaceView.class, find(2, R.id.GLView).getClass());
		View init = find(2, R.id.btn_init);
		// Each click of the init button flips MyGLRenderer.init and swaps the button's background
		// between the clean and initialization images.
		init.performClick();
		assertEquals(true, MyGLRenderer.init);
		assertEquals(R.drawable.bosch_app_clean, shadowOf(init.getBackground()).getCreatedFromResId());
		init.performClick();
		assertEquals(false, MyGLRenderer.init);
		assertEquals(R.drawable.bosch_app_initialization, shadowOf(init.getBackground()).getCreatedFromResId());
		// The 0xA8 and 0xEE pages show the wifi_develop image.
		assertEquals(R.drawable.wifi_develop, image(0, R.id.imgbg));
		assertEquals(R.drawable.wifi_develop, image(1, R.id.imgbg));
	}
}
