/*
 * Draws one IRIView frame onto an off-screen 400×300 bitmap with native graphics. The frame comes
 * from a hand-filled pixel array, with temperature-version firmware over BLE and a camera
 * temperature of 34 °C. The test then checks the computed maximum temperature, the colour step and
 * the picture saved in the public Pictures folder. The Pictures folder is created first so that
 * the file can be written and listed.
 */
package tw.org.lormevex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tw.org.lormevex.control_activity.BLEControlActivity;
import tw.org.lormevex.dataManage.DataTransform;
import tw.org.lormevex.dataManage.MorSensorParameter;
import tw.org.lormevex.morsensor_3.IRIViewActivity_3;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IRIViewTest {

	@Test
	public void hottestFirstFrameAt34DegreesGivesItsMaxBandColourStepAndAPictureFatAccepts() {
		MorSensorParameter.iriTemperatureVersion = true;
		BLEControlActivity.protocol = BLEControlActivity.PROTOCOL_BLE;
		IRIViewActivity_3 screen = Robolectric.buildActivity(IRIViewActivity_3.class).setup().get();
		IRIViewActivity_3.piexls = new short[DataTransform.IRI_PIXEL_COUNT];
		Arrays.fill(IRIViewActivity_3.piexls, (short) 8000);
		// All other cells are 8000, so the frame's spread is 8816 − 8000 = 816.
		IRIViewActivity_3.piexls[0] = 8816; // the hottest cell comes first
		DataTransform.tCameraTemp = 34f;
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		pictures.mkdirs();
		IRIView.startStatus = true;
		new IRIView(screen).draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
		// raw 8816 through the 33.5-34.5 °C curve
		assertEquals(-0.0265f * 88 * 88 + 7.2414f * 88 - 381.49f, IRIView.max, 0.001);
		// The spread of 816 is split into 256 steps with integer division, which gives 3.
		assertEquals(816 / 256, IRIView.resolution);
		// The saved name must start with Thermal_ and contain no colon.
		assertTrue(Arrays.stream(pictures.list()).anyMatch(name -> name.startsWith("Thermal_") && !name.contains(":")));
		MorSensorParameter.iriTemperatureVersion = false;
	}
}
