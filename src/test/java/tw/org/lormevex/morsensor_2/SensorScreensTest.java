/*
 * Drives the 2.0 board's screens end to end through AppHost and a stub MorSensorBoard. Each test
 * sets the board's sensors and readings, launches by NFC, then lets time pass with pass() so
 * readings, timers and dialogs run. It covers the colour view's calibrate, capture, information,
 * compare and clear corners, the plotter's channel hiding and snapshot file, the microphone
 * image's scaling, SpO2 values outside the usual range and the alcohol alarm's countdown.
 */
package tw.org.lormevex.morsensor_2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tw.org.lormevex.AppHost;
import tw.org.lormevex.dataManage.DataFormat;
import tw.org.lormevex.view.ColorView;
import tw.org.lormevex.view.DisplayScreen;
import tw.org.lormevex.view.HSVColorPickerDialog;
import tw.org.lormevex.view.PlotterView;
import tw.org.lormevex.stubs.MorSensorBoard;

/**
 * Native graphics mode makes Bitmap pixels real, and linePixels and the colour checks rely on
 * that.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SensorScreensTest {
	private final MorSensorBoard board = new MorSensorBoard("MorSensor_20", "00:11:22:33:44:20").version(2, 0).install();
	private final AppHost host = new AppHost();

	@After
	public void close() {
		host.close();
		board.close();
		// The plotter's drawing thread is governed by a class-wide flag; clearing it stops the
		// thread from running on into the next test.
		PlotterView.setIsThreadContinue(false);
	}

	/** Taps the view at a fraction of its width and height. */
	private void tap(View v, double x, double y) {
		// Only ACTION_DOWN is sent; pass(400) lets the toast, dialog or stored reading that the
		// tap causes be handled.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, (float) (x * v.getWidth()), (float) (y * v.getHeight()), 0));
		host.pass(400);
	}

	@Test
	public void colourCapturesInformsComparesClearsAndCalibrates() {
		// For sensor 0x52 the board answers 250 on each channel, and the first tap makes that
		// reading the white reference.
		board.sensors((byte) 0x52).reading((byte) 0x52, 250, 250, 250);
		host.launchByNfc(board.address());
		host.pass(2000);
		ColorView colour = (ColorView) ((ViewGroup) host.top().findViewById(android.R.id.content)).getChildAt(0);
		tap(colour, 0.06, 0.06); // calibrate: 250, 250, 250 is white
		// Against a white of 250, the reading 125, 50, 250 scales to 128, 51, 255 (#8033FF), which
		// the tap below stores in slot 1.
		board.reading((byte) 0x52, 125, 50, 250);
		host.pass(400);
		tap(colour, 0.1, 0.25); // slot 1
		// 250, 50, 250 scales to 255, 51, 255 (#FF33FF) for slot 2.
		board.reading((byte) 0x52, 250, 50, 250);
		host.pass(400);
		tap(colour, 0.3, 0.25); // slot 2
		// what the next ColorView loads
		assertEquals(Color.rgb(128, 51, 255), colour.loadArray("getcolor", host.top())[0]);

		tap(colour, 0.06, 0.94); // information
		// In information mode the empty middle slot only raises a toast, while slot 1 opens the
		// HSV picker showing its hex value.
		tap(colour, 0.5, 0.25);
		assertEquals("無顏色資訊，請先抓取", ShadowToast.getTextOfLatestToast());
		tap(colour, 0.1, 0.25);
		assertTrue(ShadowDialog.getLatestDialog() instanceof HSVColorPickerDialog);
		assertTrue(host.screenText(), host.screenText().contains("#8033FF"));
		ShadowDialog.getLatestDialog().dismiss();

		tap(colour, 0.06, 0.94); // compare
		tap(colour, 0.1, 0.25);
		tap(colour, 0.3, 0.25);
		assertTrue(host.screenText(), host.screenText().contains("#8033FF\n#FF33FF\n相似度: 83%"));
		ShadowDialog.getLatestDialog().dismiss();

		tap(colour, 0.94, 0.94); // clear
		// Once the slots are cleared, the first stored colour loads as 0.
		assertEquals(0, colour.loadArray("getcolor", host.top())[0]);
	}

	@Test
	public void plotterDrawsEachValueAsAChannelHidesItOnTapAndSavesASnapshot() {
		// Sensor 0xA8 opens PlotterViewActivity, and its single float gives one channel, named
		// PIR.
		board.sensors((byte) 0xA8).reading((byte) 0xA8, 1.5f);
		host.launchByNfc(board.address());
		host.pass(2000);
		assertEquals(PlotterViewActivity.class, host.top().getClass());
		board.reading((byte) 0xA8, 4.25f);
		host.pass(1000);
		assertEquals("[PIR]", DataFormat.getDataName().toString());
		// The latest reading lands at index 99 of the channel's list.
		assertEquals(4.25f, DataFormat.getDataArray().get(0).get(99), 0);

		PlotterViewActivity screen = (PlotterViewActivity) host.top();
		assertTrue(linePixels(screen) > 0);
		// The tap on the label at the top hides the channel, so no pixel of its colour is left.
		// The tap at the top right saves a snapshot, and its toast gives the file name followed by
		// " is saved".
		tap(screen.mainPlotter, 0.45, 0.04); // the channel's label
		assertEquals(0, linePixels(screen));
		tap(screen.mainPlotter, 0.9, 0.04); // snapshot
		String saved = ShadowToast.getTextOfLatestToast();
		assertTrue(saved, new File(Environment.getExternalStorageDirectory() + "/BluetoothAndChart", saved.replace(" is saved", "")).exists());
	}

	/** Pixels of the first channel's colour inside the chart. */
	private static int linePixels(PlotterViewActivity screen) {
		// The view is drawn into a throwaway bitmap, but the pixels counted below are read from
		// screen.bitmap.
		screen.mainPlotter.draw(new Canvas(Bitmap.createBitmap(screen.bitmap.getWidth(), screen.bitmap.getHeight(), Bitmap.Config.ARGB_8888)));
		int n = 0;
		// The 60/70 row and 75/15 column margins keep the scan inside the chart; strong green with
		// little red and blue counts as the first channel's line.
		for (int y = 60; y < screen.bitmap.getHeight() - 70; y++) {
			for (int x = 75; x < screen.bitmap.getWidth() - 15; x++) {
				int c = screen.bitmap.getPixel(x, y);
				if (Color.green(c) > 100 && Color.red(c) < 50 && Color.blue(c) < 100) n++;
			}
		}
		return n;
	}

	@Test
	public void microphoneTestShowsTheImageScaledToTheScreen() {
		board.sensors((byte) 0xA4).reading((byte) 0xA4, 60f);
		host.launchByNfc(board.address());
		host.pass(2000);
		assertEquals(MicTestViewActivity.class, host.top().getClass());
		ImageView logo = (ImageView) host.view("img_mic_logo");
		// The logo's layout width is its intrinsic width times DisplayScreen.time, cut to an int.
		assertEquals((int) (logo.getDrawable().getIntrinsicWidth() * DisplayScreen.time), logo.getLayoutParams().width);
		// closeActivity is called on the class and finishes the screen that is on top.
		MicTestViewActivity.closeActivity();
		assertTrue(host.top().isFinishing());
	}

	private String text(String id) {
		return ((TextView) host.view(id)).getText().toString();
	}

	@Test
	public void spo2ShowsTheMeasuredValuesAlsoOutsideTheUsualRange() {
		// 80 % and 95 bpm are still shown, within 0.2 and 0.5 of the values the board sends.
		board.sensors((byte) 0xA0).spo2(80, 95);
		host.launchByNfc(board.address());
		host.pass(2000);
		host.click("imgBtn_Start");
		host.pass(1000);
		assertEquals(80f, Float.parseFloat(text("tv_spo2")), 0.2f);
		assertEquals(95f, Float.parseFloat(text("tv_heart")), 0.5f);
	}

	@Test
	public void alcoholAlarmStaysOffAfterItsCountdownAndANewPressCountsFromTen() {
		board.sensors((byte) 0xA2).reading((byte) 0xA2, 0.6f);
		host.launchByNfc(board.address());
		host.pass(2000);
		host.click("button");
		// 15 s is long enough for the countdown started by the press to reach 0.
		host.pass(15000);
		assertTrue(text("textView"), text("textView").contains(" 0\n"));
		host.pass(16000); // the 30-second window ends
		host.click("button");
		assertTrue(text("textView"), text("textView").contains(" 10\n"));
	}
}
