/*
 * Keeps the last 50 microphone readings in a ring buffer and draws them as bars, oldest on the
 * left. A runnable fills the buffer, reposting itself every 200 ms between attach and detach.
 */
package tw.org.lormevex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import tw.org.lormevex.dataManage.DataTransform;

/**
 * Bar chart of the recent microphone readings (DataTransform.getData()[0], dB), sampled every
 * 200 ms while the view is shown, newest on the right.
 */
public class MicView extends View {
	private static final int HISTORY = 50;
	private static final float MAX_DB = 120f;
	private static final long SAMPLE_MS = 200;

	private final float[] history = new float[HISTORY];
	private int next = 0;
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();

	private final Runnable sampler = new Runnable() {
		@Override
		public void run() {
			float[] data = DataTransform.getData();
			// Readings are skipped while recycleStatus is set or there is no data, but the
			// runnable still reposts itself.
			if (!DataTransform.recycleStatus && data != null && data.length > 0) {
				history[next] = data[0];
				next = (next + 1) % HISTORY;
				invalidate();
			}
			postDelayed(this, SAMPLE_MS);
		}
	};

	public MicView(Context context) {
		this(context, null);
	}

	public MicView(Context context, AttributeSet attrs) {
		super(context, attrs);
		barPaint.setColor(Color.argb(200, 255, 255, 255));
		linePaint.setColor(Color.argb(120, 255, 255, 255));
		linePaint.setStrokeWidth(2);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		post(sampler);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Without this, the repost loop would outlive the view.
		removeCallbacks(sampler);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float width = getWidth(), height = getHeight();
		float barWidth = width / HISTORY;
		canvas.drawLine(0, height - 1, width, height - 1, linePaint);
		for (int i = 0; i < HISTORY; i++) {
			// next is the oldest slot, so the bars run from oldest to newest; for example, with
			// next = 3, bar 0 shows slot 3 and bar 49 shows slot 2, the latest write.
			float db = history[(next + i) % HISTORY];
			// dB is clamped to 0..120 and scaled to the height; 60 dB on a 200-pixel view puts the
			// top of the bar at 100.
			float top = height - height * Math.max(0, Math.min(1, db / MAX_DB));
			canvas.drawRect(i * barWidth + 1, top, (i + 1) * barWidth - 1, height, barPaint);
		}
	}
}
