/*
 * Builds a dialog that shows one fixed colour as a swatch and as text, with an OK button that
 * passes that colour to the listener and closes the dialog. Nothing here changes the colour, so
 * the value reported is always initialColor.
 */
package tw.org.lormevex.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows one colour: a swatch, its hex, RGB and HSV values, and an OK button that reports it.
 */
public class HSVColorPickerDialog extends Dialog {

	public interface OnColorSelectedListener {
		void colorSelected(Integer color);
	}

	public HSVColorPickerDialog(Context context, final int initialColor, final OnColorSelectedListener listener) {
		super(context);
		// Masking with 0xFFFFFF drops the alpha byte, so the title has six hex digits; for
		// example, 0xFF3366CC shows as #3366CC.
		setTitle(String.format("#%06X", 0xFFFFFF & initialColor));

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(30, 30, 30, 30);

		View swatch = new View(context);
		swatch.setBackgroundColor(initialColor);
		layout.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 300));

		float[] hsv = new float[3];
		// colorToHSV fills in hue in degrees from 0 to 360, and saturation and value from 0 to 1;
		// the %.0f and %.2f formats below round them.
		Color.colorToHSV(initialColor, hsv);
		TextView info = new TextView(context);
		info.setTextSize(20);
		info.setText(String.format(Locale.US, "#%06X\nR: %d  G: %d  B: %d\nH: %.0f  S: %.2f  V: %.2f",
				0xFFFFFF & initialColor, Color.red(initialColor), Color.green(initialColor), Color.blue(initialColor),
				hsv[0], hsv[1], hsv[2]));
		layout.addView(info);

		Button ok = new Button(context);
		ok.setText("OK");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null listener is allowed; the button then only closes the dialog.
				if (listener != null) {
					listener.colorSelected(initialColor);
				}
				dismiss();
			}
		});
		layout.addView(ok);

		setContentView(layout);
	}
}
