/*
 * Feeds hand-built 20-byte replies straight into MorSensorCommandsDecode and checks what
 * DataTransform and THUViewActivity end up holding. It covers fixed-point temperature, humidity
 * and UV, SpO2 and heart rate computed from sample arrays, and colour readings scaled against a
 * calibrated white.
 */
package tw.org.lormevex.morsensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Color;
import android.widget.TextView;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tw.org.lormevex.control_activity.BLEControlActivity;
import tw.org.lormevex.dataManage.DataTransform;
import tw.org.lormevex.morsensor_2.R;
import tw.org.lormevex.morsensor_2.THUViewActivity;

/** The rules that turn the 2.x boards' replies into what their screens show. */
@RunWith(RobolectricTestRunner.class)
public class SensorReadingRulesTest {

	/**
	 * Lays out 0xF3, the sensor id and then the payload; ByteBuffer.allocate zero-fills the rest
	 * of the 20 bytes, and a payload over 18 bytes throws BufferOverflowException.
	 */
	private static void decode(byte id, byte... payload) {
		MorSensorCommandsDecode.INSTANCE.decode(ByteBuffer.allocate(20).put((byte) 0xF3).put(id).put(payload).array(), "");
	}

	/**
	 * Floats go in big-endian, ByteBuffer's default order, four bytes each, so three floats take
	 * 12 of the 18 payload bytes.
	 */
	private static byte[] floats(float... v) {
		ByteBuffer b = ByteBuffer.allocate(4 * v.length);
		for (float f : v) b.putFloat(f);
		return b.array();
	}

	@Test
	public void temperatureHumidityAndLittleEndianUv() {
		ActivityController<THUViewActivity> screen = Robolectric.buildActivity(THUViewActivity.class).setup();
		// The generation lives on the decoder singleton and other tests change it, so it is set
		// here before any decoding.
		MorSensorCommandsDecode.INSTANCE.setGeneration(20);
		decode((byte) 0x80, (byte) 0x66, (byte) 0x66, (byte) 0x80, (byte) 0x00);
		decode((byte) 0xC0, (byte) 0x2C, (byte) 0x01);
		// 0x6666·175.72/65536 − 46.85 = 23.44, 0x8000·125/65536 − 6 = 56.5, 0x012C/100 = 3.0
		assertEquals("23.4 56.5 3.0", ((TextView) screen.get().findViewById(R.id.tv_Temp)).getText() + " "
				+ ((TextView) screen.get().findViewById(R.id.tv_Humi)).getText() + " "
				+ ((TextView) screen.get().findViewById(R.id.tv_UV)).getText());
		screen.pause().stop().destroy();
	}

	@Test
	public void spo2FromRatioOfRatiosAndHeartRateFromMeanCrossings() {
		int n = DataTransform.SPO2_SAMPLE_COUNT;
		int[] red = new int[n], ir = new int[n], flat = new int[n];
		for (int i = 0; i < n; i++) {
			// a square pulse of 80 samples (0.8 s at 100 Hz): 75 bpm; R = (900/30000)/(2000/40000) = 0.6
			boolean high = i % 80 >= 40;
			ir[i] = high ? 41000 : 39000;
			red[i] = high ? 30450 : 29550;
			flat[i] = 40000;
		}
		// The result holds SpO2 first and heart rate second; with R = 0.6 the expected SpO2 is 110
		// - 15 = 95.
		float[] result = DataTransform.spo2FromSamples(red, ir, n);
		assertEquals(110 - 25 * 0.6, result[0], 0.05);
		assertEquals(75, result[1], 0.01);
		// Neither a signal with no swing nor a count of one sample yields a result: both give {0,
		// 0}.
		assertArrayEquals(new float[] {0, 0}, DataTransform.spo2FromSamples(flat, flat, n), 0);
		assertArrayEquals(new float[] {0, 0}, DataTransform.spo2FromSamples(red, ir, 1), 0);
	}

	@Test
	public void colourCalibrationTakesTheNextReadingAsWhiteAndScalesTheRest() {
		// Calibration is a static flag: the next colour reading, 200, 100, 50, becomes white, and
		// the decode clears the flag.
		BLEControlActivity.Calibration = true;
		decode((byte) 0x52, floats(200, 100, 50));
		assertEquals(Color.WHITE, DataTransform.color);
		assertFalse(BLEControlActivity.Calibration);

		decode((byte) 0x52, floats(100, 50, 25));
		// Each channel is half its white value: 100/200 × 255 = 127.5, shown as 128, and the same
		// holds for 50/100 and 25/50.
		assertEquals(Color.rgb(128, 128, 128), DataTransform.color);
		// brighter than white is held at 255
		decode((byte) 0x52, floats(400, 0, 25));
		assertEquals(Color.rgb(255, 0, 128), DataTransform.color);
	}
}
