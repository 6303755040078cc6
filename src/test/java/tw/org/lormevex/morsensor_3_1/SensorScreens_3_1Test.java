package tw.org.lormevex.morsensor_3_1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.org.lormevex.AppHost;
import tw.org.lormevex.morsensor_2.R;
import tw.org.lormevex.stubs.MorSensorBoard;
import tw.org.lormevex.view.MyGLRenderer;

@RunWith(RobolectricTestRunner.class)
public class SensorScreens_3_1Test {
	/**
	 * install() is used instead of advertise() because the NFC launch connects by address without
	 * scanning.
	 */
	private final MorSensorBoard board = new MorSensorBoard("MorSensor_31", "00:11:22:33:44:31").version(3, 1).install();
	/**
	 * This field is not final because the HCHO/PM2.5 test swaps in a fresh host for its second
	 * board.
	 */
	private AppHost host = new AppHost();

	@After
	public void close() {
		board.close();
	}

	private void open(MorSensorBoard b, int sensor, float... values) {
		b.sensors((byte) sensor).reading((byte) sensor, values);
		host.launchByNfc(b.address());
		host.pass(2000);
	}

	private void read(MorSensorBoard b, int sensor, float... values) {
		b.reading((byte) sensor, values);
		host.pass(400);
	}

	private String text(String id) {
		return ((TextView) host.view(id)).getText().toString();
	}

	private int image(String id) {
		// This returns the drawable's source resource id, so it can be compared with R.drawable
		// constants.
		return shadowOf(((ImageView) host.view(id)).getDrawable()).getCreatedFromResId();
	}

	/** The turns the renderer gives the box for the last reading: heading, pitch, roll (after the view's tilt). */
	private String turns() {
		List<Object> angles = new ArrayList<>();
		// The proxy keeps only glRotatef's angle argument, rounded to an int. Every GL call
		// returns null, which is fine for void methods.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, a) -> {
			if (m.getName().equals("glRotatef")) angles.add(Math.round((Float) a[0]));
			return null;
		});
		new MyGLRenderer(host.top()).onDrawFrame(gl);
		// The first rotation is the view's own tilt, so elements 1 to 3 are heading, pitch and
		// roll. Fewer than four rotations would throw.
		return angles.subList(1, 4).toString();
	}

	@Test
	public void motionShowsTheReadingsAndTurnsTheBoardAsItLiesOrFromWhereInitTookIt() {
		board.battery(50, false);
		// lying flat, turned a quarter to the left of north
		open(board, 0xD0, 1.5f, -2f, 0.3f, 0, 0, 1, 0, -0.2f, -0.4f);
		// Gyro values show one decimal, while acceleration and magnetic field show three.
		assertEquals("Gyro: 1.5, -2.0, 0.3 °/s\nAcc: 0.000, 0.000, 1.000 g\nMag: 0.000, -0.200, -0.400 gauss",
				text("tv_data") + "\n" + text("tv_data2") + "\n" + text("tv_raw"));
		assertEquals("50 %", text("tv_bettery"));
		// Gravity straight down on z and the field along negative y give a heading of 90 with no
		// pitch or roll.
		assertEquals("[90, 0, 0]", turns());
		// facing north, tilted 30° to the right
		read(board, 0xD0, 0, 0, 0, 0.5f, 0, 0.866f, -0.027f, 0, -0.446f);
		assertEquals("[0, -30, 0]", turns());
		host.click("btn_init");
		host.pass(400);
		// btn_init takes the current pose as the zero, so the 30° tilt reads as 0.
		assertEquals("[0, 0, 0]", turns());
		// and nose up 20°
		read(board, 0xD0, 0, 0, 0, 0.5f, 0.296f, 0.814f, -0.027f, -0.153f, -0.419f);
		assertEquals("[0, 0, 20]", turns());
		host.click("btn_clear");
		// After btn_clear, angles are absolute again, so the earlier tilt and the new pitch both
		// show.
		assertEquals("[0, -30, 20]", turns());
	}

	@Test
	public void hchoAndPm25ShowTheValueAndTheLevelOfItsBand() {
		open(board, 0x8A, 0.087f);
		// 0.087 shows as 0.08, which means it is truncated to two decimals, not rounded.
		assertEquals("0.08", text("tv_HCHO"));
		assertEquals(R.drawable.hcho_app_level02, image("im_hcho"));
		// This board never had battery() called, so it reports no battery and the power frame
		// stays hidden.
		assertEquals(android.view.View.GONE, host.view("Frame_power").getVisibility());
		read(board, 0x8A, 6.5f);
		assertEquals("6.5", text("tv_HCHO"));
		assertEquals(R.drawable.hcho_app_level05, image("im_hcho"));

		// The PM2.5 screen needs its own board and a new host, so the first board is closed before
		// the second is installed.
		board.close();
		MorSensorBoard pm25 = new MorSensorBoard("MorSensor_32", "00:11:22:33:44:32").version(3, 1).battery(90, false).install();
		host = new AppHost();
		open(pm25, 0x8C, 23.7f);
		// 23.7 shows as 23, which is also truncated.
		assertEquals("23 90 %", text("tv_pm25") + " " + text("tv_bettery"));
		assertEquals(R.drawable.pm2_5_level02, image("im_level"));
		assertEquals(R.drawable.pm2_5_ordinary, image("im_status"));
		read(pm25, 0x8C, 160f);
		assertEquals("160", text("tv_pm25"));
		assertEquals(R.drawable.pm2_5_level05, image("im_level"));
		assertEquals(R.drawable.pm2_5_danger, image("im_status"));
		pm25.close();
	}

	@Test
	public void spectrometerShowsItsFirstReadingsAndNegativesAsZero() {
		open(board, 0x08, 532.456f);
		// 532.456 shows as 532.45, truncated, and a negative reading shows as 0.0.
		assertEquals("532.45", text("tv_Spectrometer"));
		read(board, 0x08, -1f);
		assertEquals("0.0", text("tv_Spectrometer"));
	}
}
