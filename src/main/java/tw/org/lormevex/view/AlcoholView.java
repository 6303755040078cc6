package tw.org.lormevex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Needle of the alcohol gauge, drawn over the gauge picture, and the reading's band. Values are
 * given as the screens pass them, mg/L times 100.
 */
public class AlcoholView extends View {

	/** Band limits in mg/L: below the first is normal, from the last on is the top band. */
	public static final float[] BAND_LIMITS = { 0.25f, 0.5f, 0.75f, 1.25f, 1.75f, 2.25f };
	/** Band names, one more than the limits. */
	public static final String[] BAND_TITLES = {
			"\u91cf\u6e2c\u72c0\u6cc1(\u6b63\u5e38)",
			"\u91cf\u6e2c\u72c0\u6cc1(\u5fae\u9189)",
			"\u91cf\u6e2c\u72c0\u6cc1(\u8f15\u9189)",
			"\u91cf\u6e2c\u72c0\u6cc1(\u832b\u9189)",
			"\u91cf\u6e2c\u72c0\u6cc1(\u6df1\u9189)",
			"\u91cf\u6e2c\u72c0\u6cc1(\u6ce5\u9189)",
			"\u91cf\u6e2c\u72c0\u6cc1(\u6b7b\u4ea1)" };
	/** What each band means. */
	public static final String[] BAND_COMMENTS = {
			"\u9152\u7cbe\u53cd\u61c9\u4f4e\u65bc\u6a19\u6e96\u503c\u3002",
			"\u75c7\u72c0\uff1a\u984f\u9762\u8272\u7d05\u3001\u8f15\u5ea6\u8840\u58d3\u4e0a\u5347\u3001\u4ea6\u6709\u4eba\u7121\u75c7\u72c0\u3002",
			"\u75c7\u72c0\uff1a\u8f15\u5ea6\u9169\u914a\u3001\u89e3\u9664\u6291\u5236\u3001\u591a\u8faf\u3001\u6c7a\u65b7\u5feb\u3002",
			"\u75c7\u72c0\uff1a\u4e2d\u5ea6\u9169\u914a\u3001\u8a9e\u8a00\u7565\u4e0d\u6e05\u695a\u3001\u904b\u52d5\u5931\u8abf\u3001\u5e73\u8861\u969c\u7919\u3002",
			"\u75c7\u72c0\uff1a\u5f37\u5ea6\u9169\u914a\u3001\u5614\u5410\u3001\u610f\u8b58\u6df7\u4e82\u3001\u6613\u9032\u5165\u7761\u7720\u72c0\u614b\u3002",
			"\u75c7\u72c0\uff1a\u660f\u7761\u671f\u3001\u610f\u8b58\u5b8c\u5168\u6d88\u5931\u3001\u6642\u6709\u547c\u5438\u56f0\u96e3\u3002",
			"\u75c7\u72c0\uff1a\u547c\u5438\u9ebb\u75fa\u6216\u5fc3\u81df\u6a5f\u80fd\u4e0d\u5168\u800c\u6b7b\u3002" };

	/** Full scale of the dial in view units (2.5 mg/L). */
	private static final float SCALE_MAX = 250f;
	/** The dial sweeps 270 degrees, starting at the lower left. */
	private static final float SWEEP = 270f, START = 135f;

	private float value = 0;
	private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint hubPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AlcoholView(Context context) {
		this(context, null);
	}

	public AlcoholView(Context context, AttributeSet attrs) {
		super(context, attrs);
		needlePaint.setColor(Color.RED);
		needlePaint.setStrokeWidth(8);
		needlePaint.setStrokeCap(Paint.Cap.ROUND);
		hubPaint.setColor(Color.DKGRAY);
	}

	/** Band of a reading in mg/L: 0 is normal, BAND_LIMITS.length the highest. */
	public static int band(float mgPerL) {
		int band = 0;
		while (band < BAND_LIMITS.length && mgPerL >= BAND_LIMITS[band]) {
			band++;
		}
		return band;
	}

	/** Band name and meaning on two lines, for a reading in mg/L. */
	public static String describe(float mgPerL) {
		int band = band(mgPerL);
		return BAND_TITLES[band] + "\n" + BAND_COMMENTS[band];
	}

	public void setValue(float value) {
		this.value = value;
		postInvalidate();
	}

	/** Readings above this (view units) are no longer normal. */
	public float getWarningValue() {
		return BAND_LIMITS[0] * 100;
	}

	/** Band name of the shown value, or null while it is normal. */
	public String getWarningMsg() {
		int band = band(value / 100);
		return band == 0 ? null : BAND_TITLES[band];
	}

	public String getComment() {
		return BAND_COMMENTS[band(value / 100)];
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		float length = Math.min(getWidth(), getHeight()) * 0.4f;
		float fraction = Math.max(0, Math.min(1, value / SCALE_MAX));
		double angle = Math.toRadians(START + SWEEP * fraction);
		canvas.drawLine(cx, cy, cx + (float) (length * Math.cos(angle)), cy + (float) (length * Math.sin(angle)), needlePaint);
		canvas.drawCircle(cx, cy, length * 0.08f, hubPaint);
	}
}
