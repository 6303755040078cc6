/*
 * Writes 3.x float readings into packets, passes them through MorSensorCommandsDecode and reads
 * back the first values of DataTransform.getData(). The microphone gives its current, highest and
 * average dB, which start again when a new MicViewActivity_3 opens. The ultrasonic sensor gives
 * the echo time with its centimetres, and the pressure sensor's two floats pass through as sent.
 */
package tw.org.lormevex.morsensor;

import static org.junit.Assert.assertArrayEquals;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tw.org.lormevex.dataManage.DataTransform;
import tw.org.lormevex.morsensor_3.MicViewActivity_3;

/** The rules that turn the 3.x boards' readings into what their screens read. */
@RunWith(RobolectricTestRunner.class)
public class SensorReadingRules_3Test {

	/**
	 * A 20-byte packet holds 0xF3, the id and at most four big-endian floats. Arrays.copyOf
	 * returns a snapshot of the first three values, taken before the next decode.
	 */
	private static float[] decode(int id, float... payload) {
		ByteBuffer b = ByteBuffer.allocate(20).put((byte) 0xF3).put((byte) id);
		for (float f : payload) b.putFloat(f);
		MorSensorCommandsDecode.INSTANCE.decode(b.array(), "");
		return Arrays.copyOf(DataTransform.getData(), 3);
	}

	@Test
	public void micHighestAndAverageCountFromTheOpeningOfTheScreen() {
		ActivityController<MicViewActivity_3> first = Robolectric.buildActivity(MicViewActivity_3.class).setup();
		assertArrayEquals(new float[] {60, 60, 60}, decode(0xA4, 60), 0);
		// After 90 the highest is 90 and the average is (60 + 90) / 2 = 75; after 30 the highest
		// stays 90 and the average is 180 / 3 = 60.
		assertArrayEquals(new float[] {90, 90, 75}, decode(0xA4, 90), 0);
		assertArrayEquals(new float[] {30, 90, 60}, decode(0xA4, 30), 0);
		first.pause().stop().destroy();
		Robolectric.buildActivity(MicViewActivity_3.class).setup();
		// The new screen starts the count over, so 40 is the current, highest and average value.
		assertArrayEquals(new float[] {40, 40, 40}, decode(0xA4, 40), 0);
	}

	@Test
	public void ultrasonicEchoTimeToCentimetresAndPressureTwoFloats() {
		// sound goes 1 cm there and back in 58 µs
		assertArrayEquals(new float[] {1160, 20}, Arrays.copyOf(decode(0xC6, 1160), 2), 0);
		// 87 / 58 = 1.5, so the fraction is kept, not rounded.
		assertArrayEquals(new float[] {87, 1.5f}, Arrays.copyOf(decode(0xC6, 87), 2), 0);
		assertArrayEquals(new float[] {760.5f, -12.25f}, Arrays.copyOf(decode(0x88, 760.5f, -12.25f), 2), 0);
	}
}
