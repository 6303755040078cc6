/*
 * Checks AlcoholView's warning value of 25 and the band message for readings on either side of
 * each band edge. A reading below 25 gives no warning message. The two comment texts are checked
 * at 10 and 130.
 */
package tw.org.lormevex.view;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlcoholViewTest {

	@Test
	public void bandsSplitAtTheOverviewsLimitsAndOnlyNormalHasNoWarning() {
		AlcoholView meter = new AlcoholView(RuntimeEnvironment.getApplication());
		assertEquals(25f, meter.getWarningValue(), 0);
		// readings ×100, as the screens pass them
		float[] values = {0, 24.9f, 25, 49.9f, 50, 75, 125, 175, 224.9f, 225, 400};
		// Each band name pairs with the value at the same index. 25 and 225 already count in the
		// higher band, while 24.9 and 224.9 do not.
		String[] bands = {null, null, "微醉", "微醉", "輕醉", "茫醉", "深醉", "泥醉", "泥醉", "死亡", "死亡"};
		for (int i = 0; i < values.length; i++) {
			meter.setValue(values[i]);
			assertEquals(bands[i] == null ? null : "量測狀況(" + bands[i] + ")", meter.getWarningMsg());
		}
		meter.setValue(10);
		assertEquals("酒精反應低於標準值。", meter.getComment());
		meter.setValue(130);
		assertEquals("症狀：強度酩酊、嘔吐、意識混亂、易進入睡眠狀態。", meter.getComment());
	}
}
