/*
 * Counted overrides postInvalidate to count the redraws that PlotterView's background loop
 * requests. The test clears the static continue flag the way a pause does and at once makes a new
 * view. It expects the new view to keep redrawing, more than 2 times in 500 ms, and the old one's
 * count to stop changing. @After clears the flag so no loop outlives the test.
 */
package tw.org.lormevex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlotterViewTest {

	/** Counts the redraws its loop asks for. */
	static class Counted extends PlotterView {
		/**
		 * This is volatile because the loop thread increments it while the test thread reads it.
		 */
		volatile int redraws;

		Counted() {
			super(RuntimeEnvironment.getApplication(), Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void postInvalidate() {
			redraws++;
		}
	}

	@After
	public void close() {
		PlotterView.setIsThreadContinue(false);
	}

	@Test
	public void aViewMadeRightAfterAPauseRedrawsAndTheOldOneStops() throws InterruptedException {
		Counted old = new Counted();
		Thread.sleep(200);
		PlotterView.setIsThreadContinue(false); // the screen pauses, then resumes at once
		Counted next = new Counted();
		Thread.sleep(200);
		// The old view's count is taken 200 ms after the pause, and it must not change over the
		// next 300 ms.
		int oldRedraws = old.redraws;
		Thread.sleep(300);
		assertTrue(next.redraws > 2);
		assertEquals(oldRedraws, old.redraws);
	}
}
